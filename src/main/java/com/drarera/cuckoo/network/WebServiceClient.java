/*
 * Sends one HTTP GET built from a base URL, a device identifier and a query, and returns the
 * response body as a single string, or null when the request fails. The identifier is the Settings
 * ANDROID_ID on API 23 and later, and the TelephonyManager device id on older versions. The body
 * is read line by line and is unzipped when the server reports gzip encoding. A thrown exception
 * or a non-200 status leaves the result null.
 */
package com.drarera.cuckoo.network;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Each instance keeps its own URL, query and context, so clients on parallel tasks do not mix them.
 */
public class WebServiceClient {
    /**
     * These defaults are always replaced, because the only constructor overwrites all four fields.
     */
    public String userAgent="Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0";
    public String baseUrl = "http://localhost:80/webservice/";
    public Context appContext;
    public String query = "5555&item=number";


    public static String logTag = "HttpURLConnectionClass";

    public WebServiceClient(Context context, String userAgent,String baseUrl, String query) {

        this.userAgent=userAgent;
        this.baseUrl=baseUrl;
        this.query=query;
        this.appContext=context;
    }


    /**
     * The calls block on the network for up to 15 s to connect and 15 s per read, so this runs on
     * a background thread.
     */
    public String fetch(){
        // Stays null unless a 200 response is fully read.
        String urlResponse = null;
        try {
            URL url;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 url= new URL(baseUrl + "&imei=" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "&" + query);
            }else {
                TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                     url= new URL(baseUrl + "&imei=" + manager.getDeviceId() + "&" + query);
            }
            Log.d(logTag, url.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            System.getProperties().setProperty("http.keepAlive", "false");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.addRequestProperty("User-Agent", userAgent);
            int responseCode = connection.getResponseCode();
            Log.d(logTag, "GET Response Code :: " + responseCode);
            // Only status 200 reads the body. Other success codes such as 204 still return null.
            if (responseCode == HttpURLConnection.HTTP_OK) { // connection ok

                InputStream is = connection.getInputStream();
                BufferedInputStream in = new BufferedInputStream(is);
                BufferedReader reader;
                // The header is compared case-sensitively with "gzip". Any other value is read as
                // plain text.
                if("gzip".equals(connection.getContentEncoding())){
                    reader = new BufferedReader(new  InputStreamReader(new GZIPInputStream(in)));
                }else {
                    reader = new BufferedReader(new  InputStreamReader(in));
                }
                // Finally we have the response
                StringBuilder response = new StringBuilder();
                String inputLine;
                // readLine drops line terminators, so a multi-line body comes back joined into one
                // line.
                while ((inputLine = reader.readLine()) != null)
                    response.append(inputLine);
                in.close();

                urlResponse = response.toString();
                Log.d(logTag, "GET request worked " + urlResponse);
            } else {
                Log.d(logTag, "GET request not worked " + urlResponse + connection.getErrorStream().toString());
            }


            connection.disconnect();

        } catch (Exception e) {
            // Exceptions are only printed. If one is thrown after the body is stored, such as from
            // disconnect, that body is still returned.
            e.printStackTrace();
        }
        return urlResponse;

    }
}
