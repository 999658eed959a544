/*
 * Fetches newsletter items from the server, stores them and posts a notification for each one.
 * onStartCommand creates the shared database helper and starts one NewslettersFetchTask for each
 * newsletter id that the database lists without a title. It then queues the intent, so
 * onHandleIntent blocks on the fetches Phaser until every task has deregistered. Each task's
 * onPostExecute parses the response, inserts or updates the newsletter, broadcasts a newsletter
 * change and shows a notification that opens the main activity with the item's id.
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
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.NewsItem;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import java.util.List;
import java.util.concurrent.Phaser;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportNewsLettersService extends IntentService {

    private NetworkChecker network;
    /**
     * Created in onStartCommand and used there for the id list; each response opens its own helper
     * instead.
     */
    private CuckooDatabaseHelper dbHelper;
    private String homepage;
    private String newsletterUrl;
    private Context context;
    // Fetch tasks still running; onHandleIntent holds the service started until they end.
    private final Phaser fetches = new Phaser(1);

    public ImportNewsLettersService() {
        super("ImportNewsLetters");

    }

    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {
        context=ImportNewsLettersService.this;
        network=new NetworkChecker();
        dbHelper=new CuckooDatabaseHelper(this);
        importNewsletters();
        // super is called last, so the intent reaches onHandleIntent only after the fetches are
        // registered.
        return super.onStartCommand(intent, flags, startId);
    }

    private void importNewsletters() {
        if(network.isOnline(this)){

            // An empty list starts no task, and the worker then returns from onHandleIntent at
            // once.
            List<Integer> idList=dbHelper.getNewsletterIdsWithoutTitle();
            Log.d("ImportNewsLetters", "importnewsletter");
            homepage=getString(R.string.homepage);
            newsletterUrl=homepage+this.getString(R.string.newsletter);
            if(idList.size()>0){
                Log.d("ImportNewsLetters", "idList = " + idList.size());

                for (int k = 0; k < idList.size(); k++) {
                    String query="id="+idList.get(k);
                    fetchNewsletter(newsletterUrl, query);
                }
            }
        }else
            Log.d("ImportNewsLetters", "no network");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Blocks the worker thread until every registered newsletter fetch has been handled; with
        // no fetch it returns at once.
        fetches.arriveAndAwaitAdvance();
    }
    private void showNotification(int notifyId, String message,int id) {

        Intent openIntent = new Intent(this, YourAppMainActivity.class);
        Bundle extras = new Bundle();
        // The activity receives notificationCallBack set to "newsletter" and the id as a string,
        // e.g. "42".
        extras.putString("notificationCallBack","newsletter");
        extras.putString("newsId",String.valueOf(id));
        openIntent.putExtras(extras);
        // The notification id as request code with FLAG_UPDATE_CURRENT makes every call share one
        // PendingIntent, so the extras from the latest notification replace earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(message==null)
            message="";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.APPLICATION_NAME))
                .setNumber(1)
                .setContentText(message);
        builder.setContentIntent(pendingIntent);
        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Every newsletter uses id 114114, so each new one replaces the previous notification
        // rather than stacking.
        notifManager.notify(notifyId, builder.build());
    }
    private String getStatus(JSONObject obj) throws JSONException {
        return obj.getString("status");
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fetchNewsletter(String newsletterUrl, String query) {
        // If starting the task throws, the catch also skips register, so the worker never waits on
        // a task that was not started.
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                new NewslettersFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,newsletterUrl,query);
            else
                new NewslettersFetchTask().execute(newsletterUrl,query);
            fetches.register();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class NewslettersFetchTask extends AsyncTask<String , String, String> {
        @Override
        protected String doInBackground(String... params) {
            return this.fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(String data) {
            handleResponse(data);
            // Deregistering after handleResponse keeps the service running until the item is
            // stored and its notification shown.
            fetches.arriveAndDeregister();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String fetchInBackground(String... params) {
            String url=params[0],query=params[1];
            return new WebServiceClient(context, "Mozilla/5.0",url,query).fetch();
        }
        protected void handleResponse(String data) {
            // Null data, malformed JSON or a status other than "1" stops here with nothing stored.
            if(data!=null){
                try {
                    Log.d("ImportNewsLetters", data);
                    JSONObject jsonObj = new JSONObject(data);
                    String status =ImportNewsLettersService.this.getStatus(jsonObj);
                    if (status.equals("1")) {
                        importNewsletter(jsonObj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.onPostExecute(data);
        }

        private void importNewsletter(JSONObject jsonObj) throws JSONException {
            String status =ImportNewsLettersService.this.getStatus(jsonObj);

            CuckooDatabaseHelper dbHelper=new CuckooDatabaseHelper(ImportNewsLettersService.this.getApplicationContext());
            // Besides the status, a non-null timestamp is required; without it the response is
            // ignored.
            if (status.equals("1") && !jsonObj.isNull("timestamp")) {

                JSONObject notification = jsonObj.getJSONObject("notification");
                // Only a titled notification object is stored. desc1 and publish_up must also be
                // present, or getString throws and the catch in handleResponse drops the item.
                if(! notification.isNull("title")){
                    int id =Integer.parseInt(notification.getString("id"));

                    String title =notification.getString("title");
                    String desc =notification.getString("desc1");
                    String datetime =notification.getString("publish_up");
                    NewsItem newsItem=new NewsItem(id,title,desc,datetime,"");
                    Log.d("ImportNewsLetters", id + " : " + title);
                    // An existing row is overwritten with the server copy.
                    if (dbHelper.countNewsletterById(id) == 0) {
                        dbHelper.insertNewsletter(newsItem);
                    } else {
                        dbHelper.updateNewsletter(newsItem);
                    }
                    Intent intent = new Intent();
                    intent.setAction("CUCKOO_NEWSLETTERS_CHANGE");
                    sendBroadcast(intent);
                    // The title doubles as the notification text, and the id goes into the open
                    // intent's extras.
                    showNotification( 114114,title,id);
                }
            }
        }
    }
}
