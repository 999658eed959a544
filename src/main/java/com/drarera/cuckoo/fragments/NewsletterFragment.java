/*
 * Shows one stored newsletter, chosen by the newsId argument, as an HTML page in a WebView.
 * onCreateView reads the argument and calls loadContent(), which fetches the item, sets up the
 * WebView's cache, zoom and download handling, and loads markup built from the title, a converted
 * date and the body at the current font size. The bottom toolbar shares the item, clears the cache
 * or changes the font size, and each of the last three reloads the page through loadContent().
 * savedState holds the WebView state between onPause and onResume, and loadContent() restores from
 * it instead of rebuilding whenever it is set.
 */
package com.drarera.cuckoo.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.NewsItem;
import com.drarera.cuckoo.utils.DateFormatter;

import java.util.Calendar;

public class NewsletterFragment extends Fragment {
    /**
     * Parsed from the string argument newsId; every loadContent() call looks the newsletter up by
     * it.
     */
    private int newsId;
    /**
     * Set by onPause and cleared by onResume and onCreateView; while it is non-null, loadContent()
     * restores the WebView from it.
     */
    private Bundle savedState;
    private View rootView;
    private Toolbar bottomToolbar ;
    private CuckooDatabaseHelper contentStore;
    /**
     * Starts empty and is replaced on each loadContent(); the share action reads its title and
     * body.
     */
    private NewsItem newsItem = new NewsItem();
    /**
     * Pixel size written into the page's paragraph rule; each font button changes it by one and
     * rebuilds the page.
     */
    private int fontSize = 16;
    private WebView webView ;

    public static void logBackStack(FragmentManager fragmentManager) {
        int count = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i <= count - 1; ++i) {
            fragmentManager.getBackStackEntryAt(i).getName();

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected below to receive this fragment's options menu items.
        setHasOptionsMenu(true);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d("NewsItemFragment", "onCreateView");
        rootView = inflater.inflate(R.layout.news_fragment, container, false);
        contentStore = new CuckooDatabaseHelper(getActivity());
        // Integer.parseInt throws NumberFormatException unless the argument is a number; the
        // newsletters list passes the id as a decimal string.
        newsId = Integer.parseInt(getArguments().getString("newsId"));
        bottomToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_bottom);
        // A new view has a new WebView, which loadContent sets up and loads.
        savedState = null;
        // Runs before the toolbar listener is set, so webView already exists when the clear_cache
        // action uses it.
        loadContent();
        //handle the menu actions
        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.options_menu_share:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        Log.d("NewsItemFragment", "context menu item: " + newsItem.getId());
                        intent.setType("text/plain");
                        // Title and body are joined with a line break as HTML and rendered to
                        // plain text, so tags in the body do not reach the shared text.
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(newsItem.getTitle() + " <br>" +   newsItem.getBody() ).toString());
                        startActivity(Intent.createChooser(intent, getString(R.string.Share_with)));
                        break;
                    case R.id.clear_cache:
                        // The cache is cleared before the reload, so the page's resources are
                        // fetched again when online.
                        webView.clearCache(true);
                        loadContent();
                        break;
                    case R.id.options_font_inc:
                        // For example the default 16 becomes 17, and the reloaded page sets p{
                        // font-size:17px}.
                        fontSize++;
                        loadContent();
                        break;
                    case R.id.options_font_dic:
                        fontSize--;
                        loadContent();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        //inflate a menu resource that has the actions
        bottomToolbar.inflateMenu(R.menu.page_footer);

        return rootView;
    }

    public void loadContent() {
        // The newsletter is read again on every call, so a reload shows the currently stored
        // version.
        newsItem = contentStore.getNewsletter(newsId);

        getActivity().getSharedPreferences("options", Context.MODE_PRIVATE).getString("direction", "rtl");

        // With saved WebView state the page comes back as it was; otherwise the WebView is
        // configured and the page regenerated from scratch.
        if (savedState != null) {
            webView.restoreState(savedState);

        } else {
            webView = (WebView) rootView.findViewById(R.id.news_webview);
            /*** Network and connectivity code starts */
                    /*Uses the cache first, and only the cache when there's no internet*/
            ConnectivityManager netConn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // When connected, cached copies are used if present and the network otherwise; offline
            // the WebView reads only from the cache.
            if (netConn != null && netConn.getActiveNetworkInfo() != null && netConn.getActiveNetworkInfo().isConnected()) {
                //there's data connection
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else
                //no data connection
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            /*** Network and connectivity code ends */

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // App cache files go in the app's own cache directory.
            webView.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
                    /* Allow zoom controls */
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // setDisplayZoomControls exists from Honeycomb on; pinch zoom stays, but the on-screen
            // zoom buttons are hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.getSettings().setDisplayZoomControls(false);  // To hide zoom controls
            webView.getSettings().setAppCacheEnabled(true);
                /* Scroll bars overlay the content, outside the padding */
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);
            // A plain WebViewClient makes links open inside this WebView rather than in another
            // app.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());

            // The stored date is treated as seconds: appending three zeros makes it milliseconds,
            // for example "1500" becomes "1500000". Only the date part is placed in the page.
            String[] dateTimeArray = formatDate(newsItem.getDate() + "000");
            String date = dateTimeArray[0];
            String hour = dateTimeArray[1];
            String minute = dateTimeArray[2];


            // Title and body go into the markup as they are, so their HTML is rendered; the
            // stylesheet comes from the app's assets and the paragraph size from fontSize.
            String htmlString =
                    "<!doctype html> <html lang=\"fa-IR\"> <head> <meta charset=\"utf-8\"> <meta http-equiv=\"x-ua-compatible\" content=\"ie=edge\"> " +
                            "<title></title> <link rel=\"stylesheet\" href=\"file:///android_asset/css/main.css\"> <style>html {max-width: 100%; overflow-x: hidden;} " +
                            "body{margin-top:-20px;direction: rtl; font-family: 'Yekan' !important; line-height: 28px; } " +
                            "p{ font-size:" + fontSize + "px; text-align: justify;} .fa {" +
                            "margin-left: 6px; }" +
                            "div.col-xs-12.content {padding-bottom: 15px;width: 100%; }" +
                            "video {height: auto;max-width: 100%} .table > tbody > tr:first-child > td{border-top: 0} " +
                            "img {display: inline;height: auto;max-width: 100%;} body.theme5{color: #444444} h3{color: #222222} table tr td span.pull-right, table tr td span.pull-left{color: #888888}</style> " +
                            "</head> <body class=\"theme5\"> " +

                            "<div class=\"container-fluid\" role=\"main\"> <div class=\"row\"> " +
                            "<div class=\"container-fluid\" style=\"padding: 0\">" +
                            "<div class=\"col-xs-12\" style=\"background-color: #E7E7E7;padding: 0;\"></div>" +
                            " </div> " +
                            "</div> " +
                            "<div class=\"row\"> " +
                            "<div class=\"container-fluid\" style=\"padding: 0\">" +
                            "<div class=\"col-xs-12 content\" style=\"background-color: #ffffff;\"> " +
                            "<table class=\"table\"> " +
                            "<tbody> " +
                            "<tr> " +
                            "<td> " +
                            "<h3>" + newsItem.getTitle() + "</h3> " +
                            "</td> " +
                            "</tr> " +
                            "<tr> " +
                            "<td> " +
                            "<span class=\"pull-left\"> " +
                            "<i class=\"fa fa-calendar\" aria-hidden=\"true\"></i>" + date +
                            "</span></span> " +
                            "</td> " +
                            "</tr>" +
                            "<tr> " +
                            "<td> " +
                            "<div class=\"story\"><p>" + newsItem.getBody() + "</p></div> </td> " +
                            "</tr> " +
                            "</tbody> " +
                            "</table> </div> </div> </div> </div>" +
                            "</body> </html>";



            // The homepage string is the base URL, so relative links and images in the body
            // resolve against it; the last argument is the history URL.
            webView.loadDataWithBaseURL(getString(R.string.homepage), htmlString, "text/html", "UTF-8", "");
            /*
            * a hook to handle the download requests from webview
            * */
            webView.setDownloadListener(new DownloadListener() {

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {

                    // The file name is guessed from the URL, the Content-Disposition header and
                    // the MIME type; the file goes to the public Downloads directory with a
                    // notification that remains after completion.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
                    downloadRequest.allowScanningByMediaScanner();
                    downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(downloadRequest);

                }
            });
        }
    }

    /**
     * A string that doesn't parse as a long leaves 0, the start of the epoch. The local calendar's
     * year, month (made 1-based from Calendar's 0-based value) and day go to DateFormatter, and
     * the result is the converted date, hour of day and minute, all as strings.
     */
    public String[] formatDate(String dateString) {
        long date = 0;
        try {
            date = Long.parseLong(dateString);
        } catch (Exception e) {
            //eat it
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        Log.d("NewsItemFragment", "content.getCreated()" + date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        DateFormatter shamsiDate;
        Log.d("year , month , day", "" + year + month + day);
        shamsiDate = new DateFormatter(year, month, day);

        String[] dateTimeArray = {shamsiDate.convert().toString(), String.valueOf(hour), String.valueOf(minute)};

        return dateTimeArray;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the WebView's current state every time the fragment pauses.
        savedState = new Bundle();
        webView.saveState(savedState);
    }

    @Override
    public void onResume() {
        // Clearing savedState means the next loadContent(), from a font or cache action, rebuilds
        // the page instead of restoring the state saved at pause.
        super.onResume();
        // The WebView saved at pause still shows the page; font and cache changes load it anew.
        savedState = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.clear_cache:
                // This menu's clear action only empties the cache and shows a toast; unlike the
                // toolbar's, it does not reload the page.
                Toast.makeText(getActivity(), getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
                webView.clearCache(true);
                break;
            default:

        }
        // Every item is reported as handled, including ones this switch ignores.
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads the back stack as the fragment attaches, and again after it detaches.
        logBackStack(getActivity().getSupportFragmentManager());

    }

    @Override
    public void onDetach() {
        super.onDetach();
        logBackStack(getActivity().getSupportFragmentManager());
    }
}
