/*
 * Shows one stored content item as a styled HTML page in a WebView, with a bottom toolbar for font
 * size, cache clearing, favorites, sharing and navigation. onCreateView reads the content id from
 * the arguments, loads the row through CuckooDatabaseHelper, and calls loadPost, which builds the
 * page from the row, its category and a formatted date. Body text passes through renderBbCode,
 * which turns bracket- or brace-delimited tag pairs into links to the item's permalink. fontSize,
 * savedState and webView are shared by loadPost, the toolbar handlers and the lifecycle callbacks.
 * The toolbar actions that change the font or clear the cache call loadPost again to rebuild the
 * page.
 */
package com.drarera.cuckoo.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.YourAppMainActivity;
import com.drarera.cuckoo.database.Category;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.utils.DateFormatter;
import com.drarera.cuckoo.utils.ErrorPageClient;
import com.drarera.cuckoo.utils.Placeholder;

import ir.adad.client.AdListener;
import ir.adad.client.AdView;
import ir.adad.client.Adad;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PostFragment extends Fragment {
    private WebView webView;
    /**
     * Paragraph size in CSS pixels, seeded from the FONT_SIZE preference (16 when unset), then
     * changed only in memory by the font buttons; the shown code does not write it back to prefs.
     */
    private int fontSize;

    private Content contentItem;
    private Toolbar bottomToolbar;
    /**
     * WebView snapshot taken in onPause; when it is non-null, loadPost restores from it instead of
     * rebuilding the page, and onCreateView and onResume reset it to null.
     */
    private Bundle savedState;
    private ProgressBar progressBar;
    private View rootView;
    private CuckooDatabaseHelper database;
    private SharedPreferences prefs;
    private int contentId;
    private Placeholder loader;
    /**
     * Banner callbacks. Only the remove-ads request acts, turning off banner ads through the Adad
     * client; the other callbacks do nothing.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad() {

        }

        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onRemoveAdsRequested() {
            Adad.disableBannerAds();
        }

        @Override
        public void onMessageReceive(JSONObject jsonObject) {

        }
    };

    /**
     * Debug helper that logs the back stack size and the name of each entry; it is called on
     * attach and on detach.
     */
    public static void logBackStack(FragmentManager fragmentManager) {
        int count = fragmentManager.getBackStackEntryCount();
        Log.d("PostFragment Backstack ", "There are " + count + " entries");
        for (int i = 0; i < count; ++i) {
            Log.d("PostFragment Backstack ", "entry " + i + ": " + fragmentManager.getBackStackEntryAt(i).getName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onOptionsItemSelected receives options-menu clicks from the host
        // activity.
        setHasOptionsMenu(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("PostFragment", "onCreateView");

        loader = new Placeholder();
        contentItem = new Content();
        Log.d("PostFragment", "fav:a " + contentItem.getFavorite());
        rootView = inflater.inflate(R.layout.post_fragment, container, false);
        prefs = getActivity().getSharedPreferences("options", Context.MODE_PRIVATE);
        fontSize = prefs.getInt("FONT_SIZE", 16);
        database = new CuckooDatabaseHelper(getActivity());
        // The id arrives as a string argument (SearchFragment passes "" + id), so a missing or
        // non-numeric value throws NumberFormatException here.
        contentId = Integer.parseInt(getArguments().getString("ContentId"));
        // Replaces the placeholder Content created above; the favorite icon, the page and every
        // toolbar action read this row.
        contentItem = database.getContent(contentId);
        AdView adView = (AdView) rootView.findViewById(R.id.banner_ad_view);
        adView.setAdListener(adListener);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        bottomToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_bottom);
        bottomToolbar.inflateMenu(R.menu.footer);
        Log.d("PostFragment", "fav:b " + contentItem.getFavorite());
        // The icon reflects the stored flag: 1 shows the filled star, and any other value shows
        // the empty star.
        if (contentItem.getFavorite() == 1)
            bottomToolbar.getMenu().findItem(R.id.options_menu_favorite).setIcon(R.mipmap.ic_action_star_10);
        else
            bottomToolbar.getMenu().findItem(R.id.options_menu_favorite).setIcon(R.mipmap.ic_action_star_0);
        // Tints the spinner with the action_bar color preference. The default is "#" plus the hex
        // of the resource color, so 0xFF3F51B5 gives "#ff3f51b5", an #AARRGGBB form that
        // Color.parseColor accepts.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(prefs.getString("action_bar", "#" + Integer.toHexString(getResources().getColor(R.color.action_bar_color)))), PorterDuff.Mode.MULTIPLY);

        // A new view has a new WebView, which loadPost sets up and loads.
        savedState = null;
        loadPost();
        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.clear_cache:
                        // Drops the WebView cache, including disk files, then rebuilds the page so
                        // its resources are fetched again.
                        webView.clearCache(true);
                        loadPost();
                        Toast.makeText(getActivity(), getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
                        break;
                    case R.id.options_font_inc:
                        // The size changes by 1px per press with no limit in this code, and
                        // loadPost writes the new value into the page CSS.
                        fontSize++;
                        loadPost();
                        break;
                    case R.id.options_font_dic:
                        fontSize--;
                        loadPost();
                        break;
                    case R.id.options_menu_favorite:
                        // Toggles the flag between 1 and 0, updates the star icon to match, and
                        // then persists the whole row with updateContent.
                        if (contentItem.getFavorite() == 1) {
                            contentItem.setFavorite(0);
                            bottomToolbar.getMenu().findItem(R.id.options_menu_favorite).setIcon(R.mipmap.ic_action_star_0);
                            Toast.makeText(getActivity(), R.string.removedFromFavorites, Toast.LENGTH_SHORT).show();
                        } else {
                            contentItem.setFavorite(1);
                            bottomToolbar.getMenu().findItem(R.id.options_menu_favorite).setIcon(R.mipmap.ic_action_star_10);
                            Toast.makeText(getActivity(), R.string.addedToFavorites, Toast.LENGTH_SHORT).show();
                        }
                        database.updateContent(contentItem);
                        break;
                    case R.id.options_menu_share:
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        Log.d("PostFragment", "context menu item: " + contentItem.getId());
                        sendIntent.setType("text/plain");
                        // Title and full text are joined with <br> and run through Html.fromHtml,
                        // so the shared text is plain, with the markup stripped and the break
                        // turned into a newline.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contentItem.getTitle() + " <br>" + contentItem.getFullText()).toString());
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_with)));
                        break;
                    case R.id.options_menu_view:
                        String permalink = contentItem.getPermalink();
                        showPermalink(permalink);
                        break;
                    case R.id.options_cat_view:
                        Bundle args = new Bundle();
                        Fragment categoryFragment = new CategoryFragment();
                        String tag = getClass().getName();
                        args.putString("catId", "" + contentItem.getCategoryId());
                        categoryFragment.setArguments(args);
                        // add keeps this fragment under the category list, so back returns here
                        // with its view intact; the back-stack name is this class's name.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, categoryFragment).addToBackStack(tag).commit();
                        break;
                    case R.id.options_go_back:
                        // Pops the newest back-stack entry synchronously instead of scheduling the
                        // pop.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                        break;
                }
                return true;
            }
        });
        return rootView;
    }

    /**
     * Either restores the WebView from savedState or builds and loads the page. The date and
     * category are computed on every call, before that choice is made.
     */
    private void loadPost() {

        String direction = prefs.getString("direction", "rtl");
        // The stored date is in seconds, and appending "000" turns it into milliseconds as text:
        // "1500000000" becomes "1500000000000".
        String dateTime[] = formatDateTime(contentItem.getDate() + "000");
        String date = dateTime[0];
        String hours = dateTime[1];
        String min = dateTime[2];
        String category = getActivity().getString(R.string.Uncategorised);
        // Category id 0 keeps the Uncategorised label with no lookup; a found category whose name
        // is null or empty also keeps it.
        if (contentItem.getCategoryId() != 0) {
            Category cat = database.getCategory(contentItem.getCategoryId());
            Log.d("PostFragment", contentItem.getCategoryId() + " " + cat.getName());
            if (cat.getName() != null && !cat.getName().equals(""))
                category = cat.getName();
        }
        if (savedState != null) {
            webView.restoreState(savedState);
        } else {
            // Looked up fresh on each rebuild, so this is always the WebView of the current
            // layout.
            webView = (WebView) rootView.findViewById(R.id.post_webview);
            ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // When online, cached copies are used before the network; when offline, only the cache
            // is used, so pages and images seen before still load.
            if (connManager != null && connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo()
                    .isConnected()) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom stays on while the on-screen zoom buttons are hidden; that setter only
            // exists from Honeycomb on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.getSettings().setDisplayZoomControls(false);

            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.setWebViewClient(new ErrorPageClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The bar hides once progress passes 50, at 51 for example, and shows again
                    // when a new load reports 50 or less.
                    progressBar.setProgress(progress);
                    if (progress > 50) {
                        progressBar.setVisibility(View.GONE);

                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            String homepageUrl = getString(R.string.homepage);
            // Page styles come from the bundled main.css plus inline CSS that carries fontSize for
            // paragraphs. Title, category and date are inserted as HTML, and the intro and full
            // text go through renderBbCode first.
            String content = "<!doctype html> <html lang=\"fa-IR\"> <head> "
                    + "<meta charset=\"utf-8\"> <meta http-equiv=\"x-ua-compatible\" content=\"ie=edge\"> <title></title> "
                    + "<link rel=\"stylesheet\" href=\"file:///android_asset/css/main.css\"> <style>html {max-width: 100%; overflow-x: hidden;} "
                    + "body{margin-top:-20px;direction: rtl; font-family: 'Yekan' !important; line-height: 28px; } "
                    + "p{ font-size:" + fontSize + "px; text-align: justify;} .fa {margin-left: 6px; }"
                    + "div.col-xs-12.content {padding-bottom: 15px;width: 100%; }"
                    + "video {height: auto;max-width: 100%} .table > tbody > tr:first-child > td{border-top: 0} "
                    + "img {display: inline;height: auto;max-width: 100%;} body.theme5{color: #444444} h3{color: #222222} "
                    + "table tr td span.pull-right, table tr td span.pull-left{color: #888888}</style> </head> <body class=\"theme5\"> "
                    + "<div class=\"container-fluid\" role=\"main\"> <div class=\"row\"> <div class=\"container-fluid\" style=\"padding: 0\"><div class=\"col-xs-12\" style=\"background-color: #E7E7E7;padding: 0;\"><!--<img style=\"max-height:85px;\" src=\"" + contentItem.getImageUrl() + "\" class=\"img-responsive center-block full-screen\"> --></div> </div> </div> "
                    + "<div class=\"row\"> <div class=\"container-fluid\" style=\"padding: 0\"><div class=\"col-xs-12 content\" style=\"background-color: #ffffff;\"> "
                    + "<table class=\"table\"> <tbody> <tr> <td> <h3>" + contentItem.getTitle() + "</h3> </td> </tr> "
                    + "<tr> <td><span class=\"pull-right\"> <i class=\"fa fa-folder\" aria-hidden=\"true\"></i> " + category + " </span> "
                    + "<span class=\"pull-left\"> <i class=\"fa fa-calendar\" aria-hidden=\"true\"></i>" + date + "</span></span> </td> </tr>"
                    + "<tr> <td> <div class=\"story\"><p>" + renderBbCode(contentItem.getIntroText()) + "</p><p>" + renderBbCode(contentItem.getFullText()) + "</p></div> </td> </tr> </tbody> </table> </div> </div> </div> "
                    + "</div></body> </html>";
            // Relative links and resources resolve against the homepage URL; the history URL is
            // empty.
            webView.loadDataWithBaseURL(homepageUrl, content, "text/html", "UTF-8", "");
            // Each link the WebView treats as a download goes to DownloadManager. The file is
            // saved in the public Downloads folder under a name guessed from the URL,
            // Content-Disposition and MIME type, and a notification shows during the download and
            // after it completes.
            webView.setDownloadListener(new DownloadListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                }
            });
        }
    }

    /**
     * Turns a millisecond timestamp string into {date, hour, minute}. The local calendar's year,
     * month (Calendar months start at 0, hence the +1) and day go to DateFormatter, whose
     * convert() result becomes the date text. Input that is not a number leaves millisec at 0, the
     * epoch.
     */
    public String[] formatDateTime(String timestamp) {
        long millisec = 0;
        try {
            millisec = Long.parseLong(timestamp);
        } catch (Exception ignored) {
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisec);
        Log.d("PostFragment", "content.getCreated()" + millisec);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        Log.d("year , month , day", "" + year + month + day);
        DateFormatter df = new DateFormatter(year, month, day);
        return new String[]{df.convert().toString(), String.valueOf(hour), String.valueOf(minutes)};
    }

    /**
     * Runs replaceLinks twice: first for square-bracket pairs like [tag ...]text[/tag], then for
     * brace pairs like {tag}text{/tag}. The \1 backreference makes the closing tag repeat the
     * opening name. If either pass throws, the text as rewritten up to that point is returned.
     */
    public String renderBbCode(String contentBody) {
        Log.d("PostFragment", "ddd" + contentBody);
        try {
            contentBody = replaceLinks(contentBody, "\\[(\\S+)[^\\]]*][^\\[]*\\[\\/\\1\\]", "\\](.*?)\\[");
            contentBody = replaceLinks(contentBody, "\\{(\\S+)[^\\}]*\\}[^\\{]*\\{\\/\\1\\}", "\\}(.*?)\\{");
            return contentBody;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentBody;
    }

    /**
     * Replaces each tagRegex match with an anchor to this item's permalink, using the first
     * nameRegex group found inside the match as the link text. With the bracket patterns, "see
     * [url x]Docs[/url]" becomes "see <a href="P">Docs</a>", where P is the permalink. When
     * nameRegex finds nothing, the text from the previous match is used, or "link" for the first
     * match.
     */
    public String replaceLinks(String contentBody, String tagRegex, String nameRegex) {
        Pattern p = Pattern.compile(tagRegex);
        Matcher m = p.matcher(contentBody);// get a matcher object
        StringBuffer sb = new StringBuffer();
        String linkName = "link";
        while (m.find()) {
            Log.d("PostFragment", "matcher.group(0)" + m.group(0));
            Pattern p1 = Pattern.compile(nameRegex);
            Matcher m1 = p1.matcher(m.group(0));
            if (m1.find()) {
                Log.d("PostFragment", "m.group(1)" + m1.group(1));
                linkName = m1.group(1);
            }
            String linkUrl = contentItem.getPermalink();
            // quoteReplacement keeps any $ or \ in the permalink or link text literal, so they are
            // not read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + linkUrl + "\">" + linkName + "</a>"));
        }
        // Copies the text after the last match; when nothing matches, the input comes back
        // unchanged.
        m.appendTail(sb);
        Log.d("PostFragment", "matcher.group(0)" + sb.toString());
        return sb.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new snapshot is taken on each pause, so a loadPost call made before onResume clears it
        // restores this state instead of rebuilding the page.
        savedState = new Bundle();
        webView.saveState(savedState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing the cache from the options menu only empties the cache; unlike the toolbar
        // action, it does not reload the page. Every item is reported as handled.
        switch (item.getItemId()) {
            case R.id.clear_cache:
                Toast.makeText(getActivity(), getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
                webView.clearCache(true);
                break;
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        logBackStack(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logBackStack(getActivity().getSupportFragmentManager());
        // Pauses the WebView's processing when the fragment leaves its activity; WebView.onPause
        // exists from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webView.onPause();
    }

    /**
     * Opens PermalinkFragment with the link in its "permalink" argument. It replaces the content
     * frame using custom enter and exit animations and adds a back-stack entry, so back returns to
     * this post.
     */
    private void showPermalink(String permalink) {
        Bundle args = new Bundle();
        args.putString("permalink", permalink);
        Fragment permalinkFragment = new PermalinkFragment();
        permalinkFragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit).replace(R.id.content_frame, permalinkFragment).addToBackStack("test4").commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView saved at pause still shows the page; font and cache changes load it anew.
        savedState = null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Posts a notification that opens YourAppMainActivity with the extras
     * notificationCallBack="post" and the post id as a string. The notification id doubles as the
     * PendingIntent request code, and FLAG_UPDATE_CURRENT makes a repeat with the same id refresh
     * the extras. A null text shows as empty.
     */
    private void showNotification(int notificationId, String
            text, int postId) {
        Intent notificationIntent = new Intent(getActivity(), YourAppMainActivity.class);
        Bundle data = new Bundle();
        data.putString("notificationCallBack", "post");
        data.putString("postId", String.valueOf(postId));
        notificationIntent.putExtras(data);
        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                notificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        CharSequence contentText = "";
        if (text != null)
            contentText = text;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getActivity()).setSmallIcon(R.drawable.notification).setAutoCancel(true).setContentTitle(getString(R.string.APPLICATION_NAME)).setNumber(1)
                        .setContentText(contentText);
        notificationBuilder.setContentIntent(contentIntent);
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, notificationBuilder.build());
    }
}
