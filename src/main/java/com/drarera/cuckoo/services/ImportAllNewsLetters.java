package com.drarera.cuckoo.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.YourAppMainActivity;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.NewsItem;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import java.util.concurrent.Phaser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches newsletters 50 per request, following "next_page" from each response until it is 0.
 */
public class ImportAllNewsLetters extends IntentService {

    private NetworkChecker network;
    private String homeUrl;
    private String newsLettersUrl;
    private Context context;
    private int page;
    private SharedPreferences prefs;
    // Fetch tasks still running; onHandleIntent holds the service started until they end.
    private final Phaser fetches = new Phaser(1);

    public ImportAllNewsLetters() {
        super("ImportNewsLetters");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // initializing context
        this.context = this;

        // initializing "network" instance for checking network availability
        this.network = new NetworkChecker();

        page = 1;

        prefs = getSharedPreferences("options", MODE_PRIVATE);
        // A stored 0 falls back to page 1. Otherwise the stored value, or 1 when the key is
        // absent, becomes the start page.
        if (prefs.getInt("nextNewsLetterPage", 1) != 0) {
            page = prefs.getInt("nextNewsLetterPage", 1);
        }

        // call the method that imports NewsLetters data
        importNewsLetters();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * this method will check if there is a network available and then
     * will construct the query url (for only getting notifications data)
     * and will finally call another method called "startFetch"
     */
    private void importNewsLetters() {
        // check for network availability
        if (this.network.isNetworkAvailable(this)) {
            Log.d("ImportNewsLetters", "importnewsletters");
            // constructing the query url
            homeUrl = getString(R.string.homepage);
            // generating every part of the query url
            newsLettersUrl = homeUrl + getString(R.string.newsletters);
            // Example: page 3 gives "&page=3&limit=50".
            String query = "&page=" + page + "&limit=50";
            // calling the "startFetch"
            startFetch(newsLettersUrl, query);
        } else {
            Log.d("ImportNewsLetters", "no network");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fetches.arriveAndAwaitAdvance();
    }

    /**
     * This method is called after a page of newsletters has been saved and
     * fetches the next page until "page=0" is reached (which means we have completed
     * importing all new items from server)
     */
    private void requestNextPage() {
        // page holds "next_page" from the last response. A value of 0 ends the chain and is stored
        // as 0.
        if (page != 0) {
            // commit() writes synchronously, and this runs on the main thread from onPostExecute.
            prefs.edit().putInt("nextNewsLetterPage", page).commit();
            // Follow-up requests append the format string to the URL, which the first request does
            // not.
            newsLettersUrl = homeUrl + getString(R.string.newsletters) + getString(R.string.format);
            String query = "&page=" + page + "&limit=50";
            startFetch(newsLettersUrl, query);
        } else {
            prefs.edit().putInt("nextNewsLetterPage", 0).commit();
        }
    }

    /**
     *
     * @param id a unique integer associated with this notification
     * @param n Number of notifications
     */
    private void showNotification(int id, int n){
        String singleNotifText = getString(R.string.New_Notification_Received);
        Intent notificationIntent = new Intent(this, YourAppMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("notificationCallBack", "newsletters");
        notificationIntent.putExtras(bundle);
        // The notification id is the request code, so a later notification replaces the extras of
        // an earlier pending intent with the same id only.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A count of 1 keeps the singular text; more switches to the plural. Example: n = 3 gives
        // "3 " followed by the plural text.
        if (n > 1){
            singleNotifText = getString(R.string.New_Notifications_Received);
        }

        String title = getString(R.string.APPLICATION_NAME);
        String notifText = n+" "+singleNotifText;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setNumber(n)
                .setContentText(notifText);
        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The caller always uses the same id, so each page's notification replaces the previous
        // one instead of stacking.
        manager.notify(id, builder.build());
    }

    /**
     * @param object obviously it is a JSONObject which contains downloaded data.
     * this method only reads response status.
     * @return response status
     * @throws JSONException
     */
    private String readStatus(JSONObject object) throws JSONException {
        return object.getString("status");
    }
    /**
     * @param baseUrl base url of current query
     * @param query query paramaters of current query
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startFetch(String baseUrl, String query) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Runs on the thread pool, so successive pages do not queue behind serial AsyncTasks.
            new FetchNewsLettersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, query});
        } else {
            new FetchNewsLettersTask().execute(new String[]{baseUrl, query});
        }
        fetches.register();
    }

    /**
     * created new (and separated) class extending from "AsyncTask" to do our network and background
     * operations.
     */
    class FetchNewsLettersTask extends AsyncTask {

        // the arguments must be passed to this "FetchNewsLettersTask" as a String array
        // through "execute" or "executeOnExecutor".

        @Override
        protected Object doInBackground(Object[] params) {
            // Callers must pass a String[] as the whole varargs array. Any other array type fails
            // this cast.
            return fetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
            fetches.arriveAndDeregister();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * calling the method we created in "WebServiceClient" to make the HTTP request.
         *
         * @param params base url of query, and query paramaters. (arguments are passed
         *               as an array here)
         * @return It will return the response as a "String".
         */
        protected String fetch(String... params) {
            String baseUrl = params[0];
            String query = params[1];
            // fetch() sends the user agent passed here as its User-Agent header.
            return new WebServiceClient(context, "Mozilla/5.0", baseUrl, query).fetch();
        }

        /**
         * if the String "result" isn't null, it is parsed and the newsletters are saved
         * when the response status is "1".
         *
         * @param result
         */
        protected void handleResponse(String result) {
            if (result != null) {
                try {
                    Log.d("ImportNewsLetters", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String status = readStatus(jsonObject);
                    // org.json's getString also turns a numeric 1 into "1". Any other status stops
                    // the paging chain.
                    if (status.equals("1")) {
                        saveNewsLetters(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            super.onPostExecute(result);
        }

        /**
         * @param jsonNewsLetters well, it is a JSONObject containing newsletters data
         * @throws JSONException
         */
        private void saveNewsLetters(JSONObject jsonNewsLetters) throws JSONException {

            CuckooDatabaseHelper mydb = new CuckooDatabaseHelper(getApplicationContext());
            JSONArray newslettersArray = jsonNewsLetters.getJSONArray("notifications");

            int insertedCount = 0;
            // An empty array leaves page unchanged, saves no page state and requests nothing more.
            if (newslettersArray.length() > 0) {
                // Read before the items. If it is missing, the exception reaches handleResponse,
                // nothing from this page is saved and no next page is requested.
                page = jsonNewsLetters.getInt("next_page");

                for (int i = 0; i < newslettersArray.length(); i++) {
                    JSONObject newsletterObject = newslettersArray.getJSONObject(i);

                    // reads the newsletter fields
                    int id = Integer.parseInt(newsletterObject.getString("id"));
                    String title = newsletterObject.getString("title");
                    String body = newsletterObject.getString("desc1");
                    String publishUp = newsletterObject.getString("publish_up");
                    NewsItem newsLetter = new NewsItem(id, title, body, publishUp, "");

                    Log.d("ImportNewsLetters", id+" : "+title);
                    // Only ids new to the database are counted; duplicates are skipped, not
                    // updated.
                    if (mydb.countNewsletterById(id) == 0) {
                        mydb.insertNewsletter(newsLetter);
                        insertedCount++;
                    }

                }
                if (insertedCount > 0){
                    Intent newsletterIntent = new Intent();
                    newsletterIntent.setAction("CUCKOO_NEWSLETTERS_CHANGE");
                    sendBroadcast(newsletterIntent);
                    // The count covers this page only. A later page's notification replaces it
                    // under the same id.
                    showNotification(114114114, insertedCount);
                }

                // This only starts another async task, so the broadcast below still goes out
                // immediately.
                requestNextPage();

                Intent pageIntent = new Intent();
                pageIntent.setAction("CUCKOO_NEWSLETTERS_CHANGE");
                sendBroadcast(pageIntent);
            }
        }
    }
}
