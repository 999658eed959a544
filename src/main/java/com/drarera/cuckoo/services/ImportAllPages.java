package com.drarera.cuckoo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.Notice;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import java.util.concurrent.Phaser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports pages in a single request with no paging, using the same status and duplicate-id rules
 * as the other imports.
 */
public class ImportAllPages extends IntentService {

    private NetworkChecker network;
    private String homeUrl;
    private String pagesUrl;
    private Context context;
    // Fetch tasks still running; onHandleIntent holds the service started until they end.
    private final Phaser fetches = new Phaser(1);

    public ImportAllPages() {
        super("ImportAllPages");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // initializing context
        this.context = this;

        // initializing "network" instance for checking network availability
        this.network = new NetworkChecker();

        // call the method that imports pages data
        importPages();
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * this method will check if there is a network available and then
     * will construct the query url (for only getting pages data)
     */
    private void importPages() {
        // check for network availability
        if (this.network.isNetworkAvailable(this)) {
            // When no network is available, this class does nothing and logs nothing.
            Log.d("ImportAllPages", "ImportAllPages");
            // calling the "FetchPagesTask"
            FetchPagesTask task = new FetchPagesTask();

            // constructing the query url
            homeUrl = getString(R.string.homepage);
            // generating every part of the query url
            pagesUrl = homeUrl + getString(R.string.pagesUrl);

            // execute() on API 11 and later uses the serial executor, so this task waits behind
            // other tasks started with execute().
            task.execute(new String[]{pagesUrl, ""});
            fetches.register();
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
     * @param object obviously it is a JSONObject which contains downloaded data.
     * this method only reads response status.
     * @return response status
     * @throws JSONException
     */
    private String readStatus(JSONObject object) throws JSONException {
        return object.getString("status");
    }

    /**
     * created new (and separated) class extending from "AsyncTask" to do our network and background
     * operations.
     */
    class FetchPagesTask extends AsyncTask {

        // the arguments must be passed to this "FetchPagesTask" as a String array
        // through "execute".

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
            return new WebServiceClient(context, "Mozilla/5.0", baseUrl, query).fetch();
        }

        /**
         * if the String "result" isn't null, it is parsed and the pages are saved
         * when the response status is "1".
         *
         * @param result
         */
        protected void handleResponse(String result) {
            if (result != null) {
                try {
                    Log.d("ImportAllPages", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String status = readStatus(jsonObject);
                    // org.json's getString also turns a numeric 1 into "1". Any other status saves
                    // nothing.
                    if (status.equals("1")) {
                        savePages(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            super.onPostExecute(result);
        }

        /**
         * @param jsonpages well, it is a JSONObject containing pages data
         * @throws JSONException
         */
        private void savePages(JSONObject jsonpages) throws JSONException {

            CuckooDatabaseHelper mydb = new CuckooDatabaseHelper(getApplicationContext());
            JSONArray pagesArray = jsonpages.getJSONArray("pages");

            if (pagesArray.length() > 0) {
                for (int i = 0; i < pagesArray.length(); i++) {
                    JSONObject pageObject = pagesArray.getJSONObject(i);

                    // reads the page fields
                    int id = Integer.parseInt(pageObject.getString("id"));
                    String title = pageObject.getString("title");
                    String body = pageObject.getString("desc1");
                    String publishUp = pageObject.getString("publish_up");
                    Notice page = new Notice(id, title, body, publishUp, "");

                    Log.d("ImportAllPages", id+" : "+title);
                    // Existing ids are skipped, so server-side edits to a saved page are not
                    // applied.
                    if (mydb.countPageById(id) == 0) {
                        mydb.insertPage(page);
                    }

                }
                // Uses the same action as the category import and fires whenever the array is
                // non-empty, even if nothing new was inserted.
                Intent updateDrawer = new Intent();
                updateDrawer.setAction("CUCKOO_DRAWER_CHANGE");
                sendBroadcast(updateDrawer);
            }
        }
    }
}
