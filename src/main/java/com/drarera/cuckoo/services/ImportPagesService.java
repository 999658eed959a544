/*
 * Fetches pages that the local database lists without a title and stores them as Notice rows.
 * onStartCommand creates the helper and starts one PagesFetchTask per id with the query "id=<n>".
 * It then queues the intent, so onHandleIntent blocks on the fetches Phaser until each task has
 * deregistered. Each task's onPostExecute checks the status and timestamp, inserts or updates the
 * page and broadcasts a drawer change.
 */
package com.drarera.cuckoo.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.Notice;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import java.util.List;
import java.util.concurrent.Phaser;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportPagesService extends IntentService {



    private NetworkChecker network;
    private CuckooDatabaseHelper dbHelper;
    private String homepage;
    private String pagesUrl;
    private Context context;
    // Fetch tasks still running; onHandleIntent holds the service started until they end.
    private final Phaser fetches = new Phaser(1);

    public ImportPagesService() {
        super("ImportPagesService");


    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        network=new NetworkChecker();
        context=ImportPagesService.this;
        // This helper is used only to list the ids; each response opens its own.
        dbHelper=new CuckooDatabaseHelper(this);

        importPages();
        // Called after every fetch is registered, so the worker waits for all of them.
        return super.onStartCommand(intent, flags, startId);
    }
    private void importPages() {
        if(network.isOnline(this)){
            List<Integer> idList=dbHelper.getPageIdsWithoutTitle();
            Log.d("ImportPagesService", "importPages");
            homepage=this.getString(R.string.homepage);
            pagesUrl=homepage+this.getString(R.string.pageUrl);
            // An empty list starts no task, and onHandleIntent then returns at once.
            if(idList.size()>0){
                Log.d("ImportPagesService", "idList = " + idList.size());

                for (int k = 0; k < idList.size(); k++) {
                    String query="id="+idList.get(k);
                    fetchPage(pagesUrl, query);
                }
            }
        }else
            Log.d("ImportPagesService", "no network");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Blocks the worker thread until every PagesFetchTask has run onPostExecute.
        fetches.arriveAndAwaitAdvance();
    }

    private String getStatus(JSONObject obj) throws JSONException {
        return obj.getString("status");
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fetchPage(String pagesUrl,String query) {
        // The pool executor lets the page fetches run in parallel, so their responses are handled
        // in the order they complete.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            new PagesFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pagesUrl,query);
        else
            new PagesFetchTask().execute(pagesUrl,query);
        // Registering after execute is enough, because onPostExecute runs on the main thread,
        // which is still busy in this method.
        fetches.register();
    }

    class PagesFetchTask extends AsyncTask<String , String, String> {
        @Override
        protected String doInBackground(String... params) {
            return this.fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(String data) {
            handleResponse(data);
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
            // Null data, malformed JSON or a status other than "1" stores nothing.
            if(data!=null){
                try {
                    Log.d("ImportPagesService", data);
                    JSONObject jsonObj = new JSONObject(data);
                    String status =ImportPagesService.this.getStatus(jsonObj);
                    if (status.equals("1")) {
                        importPage(jsonObj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.onPostExecute(data);
        }

        private void importPage(JSONObject jsonObj) throws JSONException {
            String status =ImportPagesService.this.getStatus(jsonObj);

            CuckooDatabaseHelper dbHelper=new CuckooDatabaseHelper(ImportPagesService.this.getApplicationContext());
            // A null timestamp makes this code ignore the response even when the status is "1".
            if (status.equals("1") && !jsonObj.isNull("timestamp")) {

                JSONObject page = jsonObj.getJSONObject("page");
                // Pages without a title are skipped; a missing desc1 or publish_up throws, and the
                // catch in handleResponse handles it.
                if(! page.isNull("title")){
                    int id =Integer.parseInt(page.getString("id"));

                    String title =page.getString("title");
                    String desc =page.getString("desc1");
                    String datetime =page.getString("publish_up");
                    Notice notice=new Notice(id,title,desc,datetime,"");
                    Log.d("ImportPagesService", id + " : " + title);
                    // An existing row is overwritten with the server copy.
                    if (dbHelper.countPageById(id) == 0) {
                        dbHelper.insertPage(notice);
                    } else {
                        dbHelper.updatePage(notice);
                    }
                    Intent intent = new Intent();
                    // Pages send the same drawer broadcast as categories, once per stored page.
                    intent.setAction("CUCKOO_DRAWER_CHANGE");
                    sendBroadcast(intent);
                }
            }
        }
    }
}
