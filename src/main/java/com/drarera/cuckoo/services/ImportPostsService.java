/*
 * Fills in posts that exist locally only as ids by fetching each one from the web service and
 * storing the result. onStartCommand runs on the main thread: it reads the untitled ids from the
 * database and starts one FetchPostTask per id. Each task registers with a shared Phaser. Its
 * response is parsed on the main thread, where the post is inserted or updated, a change broadcast
 * is sent and a notification is posted. onHandleIntent, queued by the IntentService superclass,
 * blocks on the Phaser until every registered task has arrived, which keeps the service alive
 * while fetches run.
 */
package com.drarera.cuckoo.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.YourAppMainActivity;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import java.util.List;
import java.util.concurrent.Phaser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in posts that exist locally only as ids. All the work is kicked off from onStartCommand:
 * one FetchPostTask per id, with results handled on the main thread in handleResponse.
 * onHandleIntent waits for those tasks.
 */
public class ImportPostsService extends IntentService {
    /**
     * Set to the service itself in onStartCommand; the inner task passes it to WebServiceClient.
     */
    Context context;
    CuckooDatabaseHelper database;
    /**
     * updatedCount is reset to 0 on each start and grows with every post stored by any response of
     * that start.
     */
    int started, updatedCount;
    private NetworkChecker networkChecker;
    String postUrl;
    String homepageUrl;
    // Fetch tasks still running; onHandleIntent holds the service started until they end.
    private final Phaser fetches = new Phaser(1);

    public ImportPostsService() {
        super("ImportPostsService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, not the main thread, so onPostExecute can still
        // run and deregister tasks while this call waits. The constructor's single party belongs
        // to this call. With no tasks registered, for example without network, it returns at once.
        fetches.arriveAndAwaitAdvance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ImportPostsService", "onStartCommand");
        // The inner FetchPostTask reads this field when building its client.
        context = this;
        networkChecker = new NetworkChecker();
        updatedCount = 0;
        started = 1;
        // Without network no task is started, so onHandleIntent finds only its own party and the
        // service ends after the queued intent.
        if (networkChecker.isNetworkAvailable(this)) {
            database = new CuckooDatabaseHelper(getApplicationContext());
            Log.d("ImportPostsService", "ImportPostsService");
            homepageUrl=getString(R.string.homepage);
            // The post endpoint is the homepage string followed by the post and format strings,
            // joined with no separator.
            postUrl = homepageUrl + getString(R.string.post)
                    + getString(R.string.format);
            // Only rows that still lack a title are fetched; an empty list starts no tasks.
            List<Integer> idList = database.getContentIdsWithoutTitle();
            Log.d("ImportPostsService", "idList = " + idList.size());
            if (idList.size() > 0) {
                for (int i = 0; i < idList.size(); i++) {
                    // Each request carries a single id as a form parameter, for example id 42
                    // gives "id=42".
                    String request = "id=" + idList.get(i);
                    fetchPost(postUrl, request);
                }
            }
        } else {
            Log.d("ImportPostsService", "no network");
        }

        // The IntentService superclass queues this intent for onHandleIntent, which waits for the
        // fetches already started on their own tasks.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification id as request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and
     * overwrites its extras, so tapping opens whichever postId was shown last.
     */
    private void showNotification(int notificationId, String title, int id) {
        Intent intent = new Intent(this, YourAppMainActivity.class);
        Bundle extras = new Bundle();
        extras.putString("notificationCallBack", "post");
        // The id travels as a string extra, so the receiving activity gets text rather than an
        // int.
        extras.putString("postId", String.valueOf(id));
        intent.putExtras(extras);

        PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A missing title leaves the notification text empty instead of passing null to the
        // builder.
        if (title == null) {
            title = "";
        }
        // The count badge is fixed at 1 whatever updatedCount holds.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.notification).setAutoCancel(true)
                .setContentTitle(getString(R.string.APPLICATION_NAME))
                .setNumber(1).setContentText(title);
        builder.setContentIntent(pIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing the same id replaces the earlier notification, so several imported posts leave
        // only the last one visible.
        mNotificationManager.notify(notificationId, builder.build());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fetchPost(String url, String request) {
        try {
            // From Honeycomb on, tasks run in parallel on the shared thread pool; on older
            // versions execute() is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new FetchPostTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, request});
            } else {
                new FetchPostTask().execute(new String[]{url, request});
            }
            // Registration comes after the start call, so a start that throws skips it and
            // onHandleIntent never waits for that task.
            fetches.register();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    class FetchPostTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {

            // The String[] handed to execute arrives as the varargs array itself, so this cast
            // recovers {url, request}.
            return request((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            // The response is stored before the task deregisters, so onHandleIntent cannot return
            // until this post has been handled; handleResponse catches its own exceptions, so
            // deregistration is still reached.
            handleResponse((String) result);
            fetches.arriveAndDeregister();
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
            // The fetch result may be null; handleResponse treats null as a failed fetch.
            return client.fetch();
        }

        protected void handleResponse(String response) {
            Log.d("ImportPostsService", response + " data");
            // A null response or a homepage URL the checker rejects skips all parsing.
            if (response != null && networkChecker.isUrlValid(homepageUrl)) {
                try {
                    JSONObject data = new JSONObject(response);
                    // Only a status of "1" counts as success; any other value drops the response
                    // silently.
                    if (getStatus(data).equals("1")) {
                        // The response needs a non-null timestamp and a post with a non-null
                        // title; otherwise nothing is stored.
                        if (!data.isNull("timestamp")) {
                            JSONObject post = (JSONObject) data.get("post");
                            if (!post.isNull("title")) {
                                // Numeric fields arrive as strings; a non-numeric value throws and
                                // is caught below, dropping this post.
                                int id = Integer.parseInt(post.getString("id"));
                                String title = post.get("title").toString();
                                String intro = post.get("introtext").toString();
                                String fullText = post.get("fulltext").toString();
                                String publishUp = post.get("publish_up")
                                        .toString();
                                int catId = Integer.parseInt(post
                                        .getString("catid"));
                                String thumbnail = "";
                                // The "thumbs" field is preferred, then "image"; if both are
                                // missing or empty, the thumbnail stays "".
                                if (post.has("thumbs")
                                        && !post.get("thumbs").equals("")) {
                                    thumbnail = post.get("thumbs").toString();
                                } else if (post.has("image")
                                        && !post.get("image").equals("")) {
                                    thumbnail = post.get("image").toString();
                                }
                                String link = post.get("link").toString();
                                int featured = Integer.parseInt(post.get(
                                        "featured").toString());
                                Content content = new Content(id, title,
                                        intro, fullText, catId, publishUp,
                                        featured, 0, 1, link, thumbnail);
                                Log.d("ImportPostsService", id + " \n" + title
                                        + " \n" + fullText + "\n");
                                // The row is inserted only when the id is not yet stored;
                                // otherwise the existing row is overwritten with the fetched
                                // fields.
                                if (database.countContentById(id) == 0) {
                                    Log.d("ImportPostsService", "new content"
                                            + id);
                                    database.insertContent(content);
                                    updatedCount++;
                                } else {
                                    database.updateContent(content);
                                    updatedCount++;
                                    Log.d("ImportPostsService",
                                            "updated content" + id);
                                }
                                // Listeners receive one CUCKOO_CONTENTS_CHANGE broadcast for each
                                // post stored, not one per batch.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction("CUCKOO_CONTENTS_CHANGE");
                                sendBroadcast(broadcastIntent);
                                // Both branches above increment updatedCount first, so a
                                // notification follows every stored post, always under id 110110.
                                if (updatedCount > 0)
                                    showNotification(110110, title, id);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any parse or database error only prints a stack trace; the task still
                    // deregisters in onPostExecute.
                    e.printStackTrace();
                }
            }
            super.onPostExecute(response);
        }

        private String getStatus(JSONObject data) throws JSONException {
            return data.getString("status");
        }

    }

}
