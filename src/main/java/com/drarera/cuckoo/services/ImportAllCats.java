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

import java.util.concurrent.Phaser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The work is started from onStartCommand on the main thread, and the network request is handed to
 * an AsyncTask. onHandleIntent waits for that task.
 */
public class ImportAllCats extends IntentService {

    private NetworkChecker network;
    private String homeUrl;
    private String catsUrl;
    private Context context;
    // Fetch tasks still running; onHandleIntent holds the service started until they end.
    private final Phaser fetches = new Phaser(1);

    public ImportAllCats() {
        super("ImportAllCats");
    }

    /**
     * context and network must be set before importCats runs: the network check reads network, and
     * the task's fetch reads context.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // initializing context
        this.context = this;

        // initializing "network" instance for checking network availability
        this.network = new NetworkChecker();

        // call the method that imports Categories data
        importCats();
        // The base class queues the intent for onHandleIntent, which waits for the AsyncTask, and
        // stops the service once its queue drains.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not used.
        return null;
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        fetches.arriveAndAwaitAdvance();
    }


    /**
     * this method will check if there is a network available and then
     * will construct the query url (for only getting categories data)
     * and will finally call another method called "startFetch"
     */
    private void importCats() {
        // check for network availability
        if (this.network.isNetworkAvailable(this)) {
            // The URL is the homepage string plus the cats string, with an empty query.
            // WebServiceClient then appends "&imei=<id>&" to it.
            Log.d("ImportAllCats", "importCats");
            // constructing the query url
            homeUrl = getString(R.string.homepage);
            // generating every part of the query url
            catsUrl = homeUrl + getString(R.string.cats);

            // calling the "startFetch"
            startFetch(catsUrl, "");
        } else {
            Log.d("ImportAllCats", "no network");
        }
    }

    /**
     * @param object obviously it is a JSONObject which contains downloaded data.
     * this method only reads response status.
     * @return response status
     * @throws JSONException
     */
    private String readStatus(JSONObject object) throws JSONException {
        // getString throws JSONException when "status" is missing; handleResponse catches it.
        return object.getString("status");
    }

    /**
     * @param baseUrl base url of current query
     * @param query query paramaters of current query
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startFetch(String baseUrl, String query) {
        try {
            // On API 11 and later the task runs on the thread pool, so it does not wait behind
            // tasks queued on the serial default executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new FetchCatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, query});
            } else {
                new FetchCatsTask().execute(new String[]{baseUrl, query});
            }
            fetches.register();
        } catch (Exception e) {
            // Failures while starting the task are only printed; nothing retries them.
            e.printStackTrace();
        }

    }

    /**
     * created new (and separated) class extending from "AsyncTask" to do our network and background
     * operations.
     */
    class FetchCatsTask extends AsyncTask {

        // the arguments must be passed to this "FetchCatsTask" as a String array
        // through "execute" or "executeOnExecutor".

        @Override
        protected Object doInBackground(Object[] params) {
            // Callers must pass a String[] as the whole varargs array. Any other array type fails
            // this cast.
            return fetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; result is null when the fetch failed.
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
            // Index 0 is the base URL and index 1 the query; both must be present.
            String baseUrl = params[0];
            String query = params[1];
            // fetch() sends the user agent passed here as its User-Agent header.
            return new WebServiceClient(context, "Mozilla/5.0", baseUrl, query).fetch();
        }

        /**
         * if the String "result" isn't null, it is parsed and the categories are saved
         * when the response status is "1".
         *
         * @param result
         */
        protected void handleResponse(String result) {
            if (result != null) {
                try {
                    Log.d("ImportAllCats", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String status = readStatus(jsonObject);
                    // org.json's getString also turns a numeric 1 into "1". Any other status saves
                    // nothing and is not logged.
                    if (status.equals("1")) {
                        saveCats(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            super.onPostExecute(result);
        }

        /**
         * @param jsonCats well, it is a JSONObject containing Categories data
         * @throws JSONException
         */
        private void saveCats(JSONObject jsonCats) throws JSONException {

            CuckooDatabaseHelper mydb = new CuckooDatabaseHelper(getApplicationContext());
            JSONArray catsArray = jsonCats.getJSONArray("cats");
            Log.d("ImportAllCats", "catsArray>" + catsArray.toString());

            if (catsArray.length() > 0) {
                for (int i = 0; i < catsArray.length(); i++) {
                    JSONObject catObj = catsArray.getJSONObject(i);

                    // reads the category fields
                    int id = Integer.parseInt(catObj.getString("id"));
                    String title = catObj.getString("title");
                    int parentId  = catObj.getInt("parent_id");
                    Category category = new Category(id, title,parentId, "");

                    Log.d("ImportAllCats", id+" : "+title);
                    // Existing ids are skipped, so a title or parent changed on the server is
                    // never updated here.
                    if (mydb.countCategoryById(id) == 0) {
                        Log.d("ImportAllCats", "add cat"+id);
                        mydb.insertCategory(category);
                    }

                }
                // Sent whenever the array is non-empty, even if nothing new was inserted. An empty
                // array sends nothing.
                Intent updateDrawer = new Intent();
                updateDrawer.setAction("CUCKOO_DRAWER_CHANGE");
                sendBroadcast(updateDrawer);
            }
        }
    }
}
