/*
 * Downloads posts from the server one page of 50 at a time and stores them in the local database.
 * onStartCommand runs on the main thread: it resumes at the page saved under nextContentsPage,
 * starts the first PostsFetchTask, and then hands the intent to the worker thread, whose
 * onHandleIntent blocks on the fetches Phaser. Each task fetches on a pool thread. Its
 * onPostExecute inserts or updates every post, broadcasts the change, posts a notification about
 * new posts and starts the next page before deregistering, so the Phaser advances only after the
 * last page. nextPage, importedCount and lastUpdate are shared across the pages of one run.
 */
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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.YourAppMainActivity;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import java.util.concurrent.Phaser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportAllPosts extends IntentService {

    /**
     * The page to request next; when it is 0, continueOrFinish ends the run.
     */
    int nextPage;
    private NetworkChecker network;
    private Context context;
    String homepage;
    String postsUrl;
    private SharedPreferences preferences;
    /**
     * The server timestamp of the latest response with its fraction dropped; it is stored as
     * LastUpdate only after the final page.
     */
    int lastUpdate;
    /**
     * New posts inserted during the current run, summed over all pages; only onStartCommand resets
     * it.
     */
    int importedCount;
    // Fetch tasks still running; onHandleIntent holds the service started until they end.
    private final Phaser fetches = new Phaser(1);

    public ImportAllPosts() {
        super("ImportAllPosts");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread after onStartCommand has queued the intent. This thread is the
        // Phaser's one initial party, so it waits until every fetch registered so far has
        // deregistered; when it returns, the IntentService can stop itself.
        fetches.arriveAndAwaitAdvance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ImportAllPosts", "onStartCommand");
        context = this;
        network=new NetworkChecker();
        // The counters are reset on each start, so a notification counts only posts from this run.
        importedCount = 0;
        nextPage = 1;
        preferences = this.getSharedPreferences("options", MODE_PRIVATE);
        // A stored 0 marks a finished import, so the run starts again at page 1; any other stored
        // value resumes there, e.g. 4 gives the query "&page=4&limit=50".
        if(preferences.getInt("nextContentsPage",1)!=0)
            nextPage = preferences.getInt("nextContentsPage",1);
        // When offline no task is registered, so the worker's arrival alone advances the Phaser
        // and the service ends at once.
        if(network.isOnline(this)){

            homepage=this.getString(R.string.homepage);
            postsUrl=homepage+this.getString(R.string.posts)+this.getString(R.string.format);
            String query = "&page="+nextPage+"&limit=50";
            Log.d("ImportAllPosts",postsUrl+query);
            fetchPosts(postsUrl,query);

        }else
            Log.d("ImportAllPosts","no network");
        // The base class queues the intent for onHandleIntent only after the first fetch is
        // registered, so the worker waits on that fetch.
        return super.onStartCommand(intent, flags, startId);
    }
    private void showNotification( int notifyId,int importedCount) {
        String message = getString(R.string.New_post_Received);
        Intent openIntent = new Intent(this, YourAppMainActivity.class);
        // The notification id as request code with FLAG_UPDATE_CURRENT reuses one PendingIntent
        // across calls.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One post uses the singular string; e.g. 3 imported posts show "3 " followed by the
        // plural string.
        if(importedCount > 1)
            message = getString(R.string.New_posts_Received);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.APPLICATION_NAME))
                .setNumber(importedCount)
                .setContentText(importedCount+" "+message);
        builder.setContentIntent(pendingIntent);
        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under the same id replaces the earlier notification, so later pages update its
        // count instead of adding new notifications.
        notifManager.notify(notifyId, builder.build());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fetchPosts(String postsUrl, String query) {
        // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
        // queueing behind them on the default executor.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            new PostsFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,postsUrl,query);
        else
            new PostsFetchTask().execute(postsUrl,query);
        // Registering after execute still happens before the task can finish, because
        // onPostExecute is posted to the main thread, which is busy running this method.
        fetches.register();
    }

    class PostsFetchTask extends AsyncTask<String , String, String> {

        @Override
        protected String doInBackground(String... params) {
            return this.fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(String data) {
            handleResponse(data);
            // Deregistering after handleResponse matters: a next page started inside it has
            // already registered, so the Phaser never reaches zero pending fetches between pages.
            fetches.arriveAndDeregister();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String fetchInBackground(String... params) {
            Log.d("ImportAllPosts", "doinbackground:"+params[0]+params[1]);
            String url=params[0],query=params[1];
            // Returns the response body; handleResponse treats null as a failed fetch.
            return new WebServiceClient(context, "Mozilla/5.0",url,query).fetch();
        }
        /**
         * Runs on the main thread after the fetch. A null response, an unreachable homepage or a
         * refused page ends the run here: no page is saved and nothing is broadcast.
         */
        protected void handleResponse(String data) {

            Log.d("ImportAllPosts",data+" data");
            if(data!=null && network.isHostReachable(homepage)){
                CuckooDatabaseHelper dbHelper = new CuckooDatabaseHelper(getApplicationContext());
                try {

                    JSONObject jsonObj = new JSONObject(data);
                    String status =getStatus(jsonObj);
                    String count = getCount(jsonObj);


                    // Paging requires "status" equal to "1" and a non-null "timestamp". Otherwise
                    // the run ends here, and a later start resumes at the saved page.
                    if (status.equals("1") && !jsonObj.isNull("timestamp")) {
                        Log.d("ImportAllPosts", "0<------>");

                        // next_page is read before the count check, but only continueOrFinish
                        // saves it.
                        nextPage = jsonObj.getInt("next_page");
                        Double timestamp= jsonObj.getDouble("timestamp");
                        // intValue drops any fractional part, e.g. 1500.9 becomes 1500.
                        lastUpdate = timestamp.intValue();
                        // getString also converts a JSON number, so count may arrive either way
                        // but must parse as an integer. With a count of 0 or an empty posts array,
                        // continueOrFinish is not reached, so neither the next page nor LastUpdate
                        // is stored.
                        if (Integer.parseInt(count) > 0) {

                            JSONArray posts = jsonObj.getJSONArray("posts");
                            Log.d("ImportAllPosts", "1<------>");
                            if (posts.length() > 0) {
                                Log.d("ImportAllPosts", "2<------>");

                                for (int i = 0; i < posts.length(); i++) {
                                    // Each post has its own try, so a missing key or a non-numeric
                                    // id, catid or featured skips only that post.
                                    try {
                                        JSONObject post = posts.getJSONObject(i);


                                        int id = Integer.parseInt(post.getString("id"));
                                        String title = post.get("title").toString();
                                        String intro = post.get("introtext").toString();
                                        String full_text = post.get("fulltext").toString();
                                        String dateTime = post.get("publish_up").toString();
                                        int cat_id = Integer.parseInt(post.getString("catid"));
                                        String thumbnail = "";
                                        // The thumbnail prefers a non-empty "thumbs", then a
                                        // non-empty "image", and otherwise stays empty.
                                        if (post.has("thumbs") && !post.get("thumbs").equals(""))
                                            thumbnail = post.get("thumbs").toString();
                                        else if (post.has("image") && !post.get("image").equals(""))
                                            thumbnail = post.get("image").toString();
                                        String link = post.get("link").toString();
                                        int featured = Integer.parseInt(post.getString("featured"));
                                        Log.d("ImportAllPosts", id + " ," + title);

                                        Log.d("ImportAllPosts", "0<------>" + i);
                                        Content cont = new Content(id, title, intro, full_text, cat_id, dateTime, featured, 0, 1, link, thumbnail);

                                        Log.d("ImportAllPosts", id + " \n" + title + " \n" + full_text + "\n");

                                        // Only ids not yet stored count as imported; a known id is
                                        // overwritten with the server copy.
                                        if (dbHelper.countContentById(id) == 0) {
                                            Log.d("ImportAllPosts", "new content");

                                            dbHelper.insertContent(cont);
                                            importedCount++;
                                        } else {
                                            dbHelper.updateContent(cont);
                                            Log.d("ImportAllPosts", "repeated content");
                                        }
                                    }
                                    catch (Exception ex){
                                        Log.d("ImportAllPosts", ex.getMessage());
                                    }

                                }
                                // The change broadcast goes out once per page, even if no post on
                                // it could be parsed.
                                Intent intent = new Intent();
                                intent.setAction("CUCKOO_CONTENTS_CHANGE");
                                sendBroadcast(intent);
                                // importedCount is cumulative, so after pages adding 50 and then
                                // 20 new posts the notification reads 70.
                                if (importedCount > 0) {
                                    showNotification( 110110110, importedCount);
                                }
                                continueOrFinish();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Malformed JSON or a missing status, count, next_page or posts key ends up
                    // here, and the run stops without requesting another page.
                    ex.printStackTrace();
                }
            }
            super.onPostExecute(data);
        }

        // Fetches the next page if there is one, otherwise stores the update time and reports completion.
        private void continueOrFinish() {
            if(nextPage!=0){
                        // The page is committed before it is requested, so if the run is cut short
                        // the next start resumes from it.
                        preferences.edit().putInt("nextContentsPage",nextPage).commit();
                        postsUrl=homepage+getString(R.string.posts)+getString(R.string.format);
                        String query = "&page="+nextPage+"&limit=50";
                        fetchPosts(postsUrl,query);
            }else{

                // Resetting to 0 makes the next start begin again from page 1.
                preferences.edit().putInt("nextContentsPage",0).commit();
                SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
                // LastUpdate goes to the separate config file, and only after the final page.
                editor.putInt("LastUpdate", lastUpdate);
                editor.commit();
                Intent intent = new Intent();
                intent.setAction("CUCKOO_UPDATE_FINISHED");
                sendBroadcast(intent);
            }
        }
        private String getStatus(JSONObject obj) throws JSONException {
            // getString throws JSONException when the key is missing; the outer catch in
            // handleResponse handles it.
            return obj.getString("status");
        }
        private String getCount(JSONObject obj) throws JSONException {
            return obj.getString("count");
        }
    }

}
