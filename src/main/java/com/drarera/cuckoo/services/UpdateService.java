/*
 * Runs a sync pass against the web service each time it is started and re-arms a repeating
 * one-minute alarm that starts it again. When the network is up, it starts the import services
 * whose tables are empty or still hold untitled rows. Unless ImportAllPosts is running, it then
 * either repeats that step (when no timestamp is saved) or fetches changes since the saved
 * timestamp. The response is handled on the main thread: published ids become placeholder rows
 * that the per-type import services fill in, unpublished ids are deleted, and style and contact
 * options are written to preferences. A received timestamp is saved and the service then stops
 * itself; errors are shown as a toast only when a start asked for a report.
 */
package com.drarera.cuckoo.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.Category;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.NewsItem;
import com.drarera.cuckoo.database.Notice;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {
	private CuckooDatabaseHelper database;
	private NetworkChecker networkChecker;
	private Context context;
	private String updateUrl, homepageUrl;

	private SharedPreferences preferences;
	private int lastUpdate;
	/**
	 * Both flags live on the service instance, so a report requested by one start still applies to
	 * later starts until the service is destroyed.
	 */
	private Boolean hasError = false, reportRequested = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("updateService", "onStartCommand");
		try {
			// A start with the boolean "report" extra set to true asks for the failure toast in
			// onDestroy.
			if (intent.hasExtra("report")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					if (bundle.getBoolean("report")) {
						reportRequested = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		context = this;
		networkChecker = new NetworkChecker();
		database = new CuckooDatabaseHelper(getApplicationContext());
		// Called on every start, including starts made by the alarm itself, so the next run is
		// always about a minute away.
		scheduleUpdates();

		if (networkChecker.isNetworkAvailable(this)) {
			// Import services are started before the incremental check, so missing or untitled
			// rows are requested even when an update fetch follows.
			startImportServices();
			// No update request is made while ImportAllPosts is running.
			if (!isServiceRunning(ImportAllPosts.class)) {
				preferences = getSharedPreferences("config", MODE_PRIVATE);
				// A missing LastUpdate reads as 1, the value that means no timestamp has been
				// saved yet.
				lastUpdate = preferences.getInt("LastUpdate", 1);
				// With no saved timestamp the import services are started a second time and no
				// update request is sent.
				if (lastUpdate == 1)
					startImportServices();
				else {
					homepageUrl = getString(R.string.homepage);
					updateUrl = homepageUrl + getString(R.string.updates)
							+ getString(R.string.format);
					// The saved timestamp becomes the request body, for example 1500 gives
					// "timestamp=1500".
					String request = "timestamp=" + lastUpdate;
					fetchUpdates(updateUrl, request);
				}
			}

		} else {
			Log.d("updateService", "no network");
			// Without network the service stops itself, so the toast in onDestroy can appear only
			// if an earlier response set hasError.
			stopService(new Intent(context, UpdateService.class));
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lifts the result limit so every running service is compared by class
		// name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void startImportServices() {
		SharedPreferences options = getSharedPreferences("options", MODE_PRIVATE);

		// The full post import starts when no contents are stored or the saved next page is
		// anything but 0; a missing value reads as 1, so it also starts before any page has been
		// saved.
		if ((database.countContents()) == 0
				|| options.getInt("nextContentsPage", 1) != 0) {
			Intent contentIntent = new Intent(this, ImportAllPosts.class);
			startService(contentIntent);
		}
		// Untitled post ids are filled in by ImportPostsService.
		if (database.getContentIdsWithoutTitle().size() > 0) {
			Intent contentIntent = new Intent(this, ImportPostsService.class);
			startService(contentIntent);
		}
		// Categories, like pages below, are fully imported only when the table is empty; there is
		// no paging check for them.
		if ((database.countCategories()) == 0) {
			Intent contentIntent = new Intent(this, ImportAllCats.class);
			startService(contentIntent);
		}
		if (database.getCategoryIdsWithoutTitle().size() > 0) {
			Intent contentIntent = new Intent(this, ImportCatsService.class);
			startService(contentIntent);
		}
		// Newsletters follow the same rule as contents, using the nextNewsLetterPage value.
		if ((database.countNewsletters()) == 0
				|| options.getInt("nextNewsLetterPage", 1) != 0) {
			Intent contentIntent = new Intent(this, ImportAllNewsLetters.class);
			startService(contentIntent);
		}
		if (database.getNewsletterIdsWithoutTitle().size() > 0) {
			Intent contentIntent = new Intent(this,
					ImportNewsLettersService.class);
			startService(contentIntent);
		}
		if ((database.countPages()) == 0) {
			Intent contentIntent = new Intent(this, ImportAllPages.class);
			startService(contentIntent);
		}
		if (database.getPageIdsWithoutTitle().size() > 0) {
			Intent contentIntent = new Intent(this, ImportPagesService.class);
			startService(contentIntent);
		}
	}

	public void scheduleUpdates() {
		Calendar updateTime = Calendar.getInstance();
		updateTime.setTimeInMillis(System.currentTimeMillis());
		// The first alarm fires one minute from now.
		updateTime.add(Calendar.MINUTE, 1);

		Intent i = new Intent(this, UpdateService.class);
		// Request code 0, flags 0 and the same intent give the same PendingIntent each time, so
		// AlarmManager replaces the earlier alarm instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The interval is 1000 * 60 = 60000 ms; RTC_WAKEUP fires on wall-clock time and wakes the
		// device.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				updateTime.getTimeInMillis(), 1000 * 60, pendingIntent);
	}

	private String getStatus(JSONObject data) throws JSONException {
		return data.getString("status");
	}

	private void saveLastUpdate(int lastUpdate) {
		SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("LastUpdate", lastUpdate);
		// commit() writes synchronously, so the next start reads the new timestamp.
		editor.commit();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void fetchUpdates(String updateUrl, String request) {

		// From Honeycomb on, the fetch runs on the shared thread pool; older versions use
		// execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new FetchUpdateTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[]{updateUrl, request});
		} else {
			new FetchUpdateTask().execute(new String[]{updateUrl, request});
		}
	}

	/**
	 * The toast appears only when the server did not answer, or not with status "1", and a start
	 * asked for a report.
	 */
	@Override
	public void onDestroy() {

		if (hasError && reportRequested)
			Toast.makeText(this, getString(R.string.nothing_to_insert),
					Toast.LENGTH_LONG).show();
		super.onDestroy();
	}

	class FetchUpdateTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {

			// The String[] passed at start is the varargs array itself, so the cast gives {url,
			// request}.
			return request((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			handleUpdateResponse((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected String request(String... params) {
			String url = params[0];
			String request = params[1];
			WebServiceClient client = new WebServiceClient(context,
					"Mozilla/5.0", url, request);
			return client.fetch();
		}

		protected void handleUpdateResponse(String response) {

			// A null response or a rejected homepage URL counts as an error and stops the service.
			if (response != null && networkChecker.isUrlValid(homepageUrl)) {
				Log.d("updateService", response + "=======update data");
				try {
					JSONObject data = new JSONObject(response);
					// Only status "1" is applied; any other status sets hasError and stops the
					// service without saving a timestamp.
					if (UpdateService.this.getStatus(data).equals("1")) {
						JSONObject update = (JSONObject) data.get("update");
						JSONObject published = (JSONObject) update
								.get("published");
						JSONObject unPublished = (JSONObject) update
								.get("unpublished");
						// Each published list is read only when its key is non-null, and only when
						// the group's "update" flag is exactly 1.
						if (published.getInt("update") == 1) {
							if (!published.isNull("posts"))
								savePosts(published);
							if (!published.isNull("cats"))
								saveCategories(published);
							if (!published.isNull("notifications"))
								saveNotifications(published);
							if (!published.isNull("pages"))
								savePages(published);
						}
						// Deletions for unpublished items run after the published ids have been
						// saved.
						if (unPublished.getInt("update") == 1) {
							if (!unPublished.isNull("posts"))
								deletePosts(unPublished);

							if (!unPublished.isNull("cats"))
								removeCategories(unPublished);

							if (!unPublished.isNull("notifications"))
								deleteUnpublishedNotifications(unPublished);

							if (!unPublished.isNull("pages"))
								deleteUnpublishedPages(unPublished);
						}
						// Only an email value of 0 changes anything: contact is set to 0, and only
						// if it is not already 0.
						if (!data.isNull("email")) {
							if (data.getInt("email") == 0) {
								SharedPreferences options = getSharedPreferences(
										"options", MODE_PRIVATE);
								if (options.getInt("contact", 1) != 0) {
									options.edit().putInt("contact", 0)
											.commit();
								}
							}
						}
						if (!data.isNull("styles")) {
							SharedPreferences options = getSharedPreferences(
									"options", MODE_PRIVATE);
							if (!data.getJSONObject("styles").isNull("direction")) {
								// The stored direction defaults to "rtl" when absent and is
								// rewritten only when the server value differs.
								if (!options.getString("direction", "rtl")
										.equals(data.getJSONObject("styles")
												.getString("direction"))) {
									options.edit()
											.putString(
													"direction",
													data.getJSONObject("styles")
															.getString(
																	"direction"))
											.commit();
								}

							}
							if (!data.getJSONObject("styles").isNull("action_bar")) {
								// The default is "#" plus the hex of the action_bar_color
								// resource, for example 0xFF3F51B5 gives "#ff3f51b5"; the server
								// string is saved only when it differs from this.
								if (!options
										.getString(
												"action_bar",
												"#"
														+ Integer.toHexString(context
																.getResources()
																.getColor(
																		R.color.action_bar_color)))
										.equals(data.getJSONObject("styles")
												.getString("action_bar"))) {
									options.edit()
											.putString(
													"action_bar",
													data.getJSONObject("styles")
															.getString(
																	"action_bar"))
											.commit();
								}

							}


						}
						if (!data.isNull("timestamp")) {
							// The timestamp string is parsed as a double and truncated to int, so
							// "1500.9" becomes 1500.
							Double newUpdate = Double.valueOf(data
									.getString("timestamp"));
							lastUpdate = newUpdate.intValue();
							saveLastUpdate(lastUpdate);
							// The service stops only once a timestamp is saved; a successful
							// response without one leaves it running until the next start.
							stopService(new Intent(context, UpdateService.class));
						}
					} else {
						hasError = true;
						stopService(new Intent(context, UpdateService.class));
					}

				} catch (Exception e) {
					// A parse error stops the service without setting hasError, so no toast is
					// shown for it.
					stopService(new Intent(context, UpdateService.class));
					e.printStackTrace();
				}

			} else {
				hasError = true;
				stopService(new Intent(context, UpdateService.class));
			}
			super.onPostExecute(response);

		}

		private void deleteUnpublishedPages(JSONObject unPublished)
				throws JSONException {
			// Each delete and save helper except savePosts and saveCategories opens its own
			// database helper instead of using the field.
			CuckooDatabaseHelper database = new CuckooDatabaseHelper(
					getApplicationContext());
			JSONObject pages = (JSONObject) unPublished.get("pages");
			JSONArray ids = pages.getJSONArray("ids");
			if (ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject pageId = ids.getJSONObject(i);
					// Each "ids" entry is an object whose "id" is a numeric string; ids not stored
					// locally are skipped.
					if (database.countPageById(Integer.parseInt(pageId
							.getString("id"))) > 0) {
						database.deletePage(Integer.parseInt(pageId
								.getString("id")));
					}
				}
			}
		}

		private void deleteUnpublishedNotifications(JSONObject unPublished)
				throws JSONException {
			CuckooDatabaseHelper database = new CuckooDatabaseHelper(
					getApplicationContext());
			JSONObject notifications = (JSONObject) unPublished.get("notifications");
			JSONArray ids = notifications.getJSONArray("ids");
			if (ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject newsletterId = ids.getJSONObject(i);
					if (database.countNewsletterById(Integer.parseInt(newsletterId
							.getString("id"))) != 0) {
						database.deleteNewsletter(Integer.parseInt(newsletterId
								.getString("id")));
					}
				}
			}
		}

		private void removeCategories(JSONObject unPublished)
				throws JSONException {
			CuckooDatabaseHelper database = new CuckooDatabaseHelper(
					getApplicationContext());

			JSONObject cats = (JSONObject) unPublished.get("cats");
			JSONArray ids = cats.getJSONArray("ids");
			if (ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject catId = ids.getJSONObject(i);
					// Contents of the category are deleted before the category itself, without
					// first checking that the category exists.
					database.deleteContentsByCatId(Integer.parseInt(catId
							.getString("id")));
					database.deleteCategory(Integer.parseInt(catId
							.getString("id")));
				}
			}
		}

		private void deletePosts(JSONObject unPublished) throws JSONException {
			CuckooDatabaseHelper database = new CuckooDatabaseHelper(
					getApplicationContext());
			JSONObject posts = (JSONObject) unPublished.get("posts");
			JSONArray ids = posts.getJSONArray("ids");
			if (ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject postId = ids.getJSONObject(i);
					if (database.countContentById(Integer.parseInt(postId
							.getString("id"))) != 0) {
						database.deleteContent(Integer.parseInt(postId
								.getString("id")));
					}
				}
			}
		}

		private void saveNotifications(JSONObject published)
				throws JSONException {
			CuckooDatabaseHelper database = new CuckooDatabaseHelper(
					getApplicationContext());

			JSONObject notifications = (JSONObject) published.get("notifications");
			JSONArray ids = notifications.getJSONArray("ids");
			if (ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject newsletterId = ids.getJSONObject(i);
					// Only the id and publish_up are taken; the other fields stay empty for the
					// newsletter import to fill.
					int id = Integer.parseInt(newsletterId.getString("id"));
					String publishUp = newsletterId.getString("publish_up");
					NewsItem newsletter = new NewsItem(id, "", "", publishUp, "");
					if ((database.countNewsletterById(id)) == 0)
						database.insertNewsletter(newsletter);
					else
						database.updateNewsletter(newsletter);
				}
				// The newsletter import is started only when at least one id arrived.
				Intent i = new Intent(context, ImportNewsLettersService.class);
				startService(i);

			}
		}

		private void savePages(JSONObject published) throws JSONException {
			Log.d("updateService", "parsePages");
			CuckooDatabaseHelper database = new CuckooDatabaseHelper(
					getApplicationContext());

			JSONObject pages = (JSONObject) published.get("pages");
			JSONArray ids = pages.getJSONArray("ids");
			// Pages are saved when ids exist and either a timestamp has been saved or the id count
			// differs from the stored contents count.
			if (ids.length() > 0 && (lastUpdate != 1
					|| ids.length() != database.countContents())) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject pageId = ids.getJSONObject(i);
					int id = Integer.parseInt(pageId.getString("id"));
					String publishUp = pageId.getString("publish_up");
					Notice page = new Notice(id, "", "", publishUp, "");
					if ((database.countPageById(id)) == 0)
						database.insertPage(page);
					else
						database.updatePage(page);
				}
				Intent i = new Intent(context, ImportPagesService.class);
				startService(i);

			}
		}

		private void savePosts(JSONObject published) throws JSONException {

			JSONObject posts = (JSONObject) published.get("posts");
			JSONArray ids = posts.getJSONArray("ids");
			if (ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject postId = ids.getJSONObject(i);
					int id = Integer.parseInt(postId.getString("id"));
					Log.d("updateService", "new Post: " + id);
					// Each post becomes an untitled placeholder, which getContentIdsWithoutTitle
					// later returns to ImportPostsService.
					Content content = new Content(id, "", "", "", 0, "", 0, 0,
							1, "", "");
					if ((database.countContentById(id)) == 0)
						database.insertContent(content);
					else
						database.updateContent(content);
				}

			}
			// ImportPostsService is started even when the ids array is empty.
			Intent i = new Intent(context, ImportPostsService.class);
			startService(i);

		}

		private void saveCategories(JSONObject published) throws JSONException {

			JSONObject cats = (JSONObject) published.get("cats");
			JSONArray ids = cats.getJSONArray("ids");
			if (ids.length() > 0) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject catId = ids.getJSONObject(i);
					int id = Integer.parseInt(catId.getString("id"));
					// Categories are stored as empty placeholders with only the id set.
					Category cat = new Category(id, "", 0, "");
					if ((database.countCategoryById(id)) == 0)
						database.insertCategory(cat);
					else
						database.updateCategory(cat);
				}

			}
			// As with posts, the category import starts whether or not any ids arrived.
			Intent i = new Intent(context, ImportCatsService.class);
			startService(i);

		}

	}
}
