/*
 * Fills in titles for categories that the local database holds without one. onStartCommand runs on
 * the main thread and starts one CatsFetchTask per such id, each requesting the category URL with
 * "id=<n>". It then queues the intent, so onHandleIntent blocks on the fetches Phaser until every
 * task has deregistered. Each task's onPostExecute stores the returned category by insert or
 * update and broadcasts a drawer change.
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
import com.drarera.cuckoo.database.Category;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import java.util.List;
import java.util.concurrent.Phaser;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportCatsService extends IntentService {


    private NetworkChecker network;
    private String homepage;
    private String catsUrl;
    private Context context;
    // Fetch tasks still running; onHandleIntent holds the service started until they end.
    private final Phaser fetches = new Phaser(1);

    public ImportCatsService() {
        super("importCatsService");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // context must be set before any task starts, because fetchInBackground reads it on a pool
        // thread.
        context=ImportCatsService.this;
        network=new NetworkChecker();
        importCats();
        // The intent is queued only after all fetches are registered, so onHandleIntent waits for
        // each of them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With an empty id list nothing is registered and this returns at once; otherwise it
        // blocks until the last task's onPostExecute deregisters.
        fetches.arriveAndAwaitAdvance();
    }
    private void importCats() {
        if(network.isOnline(this)){
            Log.d("importCatsService", "importCats");
            homepage=ImportCatsService.this.getString(R.string.homepage);

            catsUrl=homepage+this.getString(R.string.cat);
            CuckooDatabaseHelper dbHelper = new CuckooDatabaseHelper(ImportCatsService.this);
            List<Integer> idList=dbHelper.getCategoryIdsWithoutTitle();
            Log.d("importCatsService", "idList = "+ idList.size());
            if(idList.size()>0){

                // Requests run in parallel, so responses are handled in the order they complete,
                // not in list order; e.g. ids [7, 3] give the queries "id=7" and "id=3".
                for (int k = 0; k < idList.size(); k++) {
                    String query="id="+idList.get(k);
                    this.fetchCat(catsUrl,query);

                }
            }
        }else
            Log.d("importCatsService","no network");
    }
    private String getStatus(JSONObject obj) throws JSONException {
        return obj.getString("status");
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fetchCat(String catsUrl, String query) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            new CatsFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,catsUrl,query);
        else
            new CatsFetchTask().execute(catsUrl,query);
        // Registering after execute is enough, because the task's onPostExecute is posted to the
        // main thread, which is still inside this call.
        fetches.register();
    }



    class CatsFetchTask extends AsyncTask<String , String, String> {
        @Override
        protected String doInBackground(String... params) {
            return this.fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(String data) {
            handleResponse(data);
            // Deregistering only after handleResponse keeps the worker waiting until the category
            // has been written.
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
            // A null response, malformed JSON or a status other than "1" writes nothing and sends
            // no broadcast.
            if(data!=null){
                try {
                    Log.d("importCatsService", data);
                    JSONObject jsonObj = new JSONObject(data);
                    String status =ImportCatsService.this.getStatus(jsonObj);
                    if (status.equals("1")) {
                        importCategory(jsonObj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.onPostExecute(data);
        }

        private void importCategory(JSONObject jsonObj) throws JSONException {
            CuckooDatabaseHelper dbHelper=new CuckooDatabaseHelper(ImportCatsService.this.getApplicationContext());
            JSONObject category = jsonObj.getJSONObject("cat");
            // With a null title nothing is written or broadcast for this id.
            if(! category.isNull("title")){
                int id =Integer.parseInt(category.getString("id"));

                String title =category.getString("title");
                int parentId =Integer.parseInt(category.getString("parent_id"));
                // A non-numeric id or parent_id throws NumberFormatException, which the catch in
                // handleResponse handles.
                Category cat=new Category(id,title,parentId,null);
                Log.d("importCatsServicerec", id + " : " + title);
                if (dbHelper.countCategoryById(id) == 0) {
                    Log.d("importCatsService", "add cat" + id);
                    dbHelper.insertCategory(cat);
                } else {
                    dbHelper.updateCategory(cat);
                }
                // The broadcast is sent once per stored category, so n fetched ids can produce up
                // to n broadcasts.
                Intent intent = new Intent();
                intent.setAction("CUCKOO_DRAWER_CHANGE");
                sendBroadcast(intent);
            }
        }
    }


}
