/*
 * Keeps link navigation inside the WebView. When a load fails, it replaces the page with a small
 * inline HTML error page that shows the error code, a fixed message, and the failing URL and
 * description.
 */
package com.drarera.cuckoo.utils;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ErrorPageClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loadUrl tells the WebView the navigation was handled here, so no
        // external app is asked to open it.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // url and description are escaped so they cannot inject markup into the page
        String errorForm = "<style>\n" +
                "*{margin:0;padding:0}\n" +
                "html,code{font:15px/22px Yekan}\n" +
                "html{background:#fff;color:#222;padding:15px}\n" +
                "body{margin:7% auto 0;max-width:390px;min-height:180px;padding:30px 0 15px;}\n" +
                "p{margin:11px 0 22px;overflow:hidden}pre{white-space:pre-wrap;}\n" +
                "ins{color:#777;text-decoration:none}a img{border:0}\n" +
                "</style>\n" +
                "<div id=\"af-error-container\"><a href=" + TextUtils.htmlEncode(String.valueOf(failingUrl)) + ">\n" +
                "<span id=logo aria-label=Google></span></a><p><b>" + "Error " + errorCode + "</b> \n" +
                "<ins>" + "متاسفانه مشکلی رخ داده است" + "</ins>\n" +
                "<ins>" + TextUtils.htmlEncode(String.valueOf(description)) + "</ins>" +
                "</div>";

        // The page is loaded as data with no base or history URL. Its link points back at the
        // failing URL, so tapping it retries that load.
        view.loadDataWithBaseURL(null,errorForm,"text/html","UTF-8",null);
    }
}
