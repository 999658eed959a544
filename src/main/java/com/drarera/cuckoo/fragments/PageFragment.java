package com.drarera.cuckoo.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.Notice;

/**
 * Shows one of the site's pages, from the "pageId" argument: its title and its HTML text, which the
 * importers keep in Notice.body. main.css sets the direction (rtl) and the Yekan font.
 */
public class PageFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.permalink_fragment, container, false);
        Notice page = new CuckooDatabaseHelper(getActivity()).getPage(Integer.parseInt(getArguments().getString("pageId")));
        String htmlString = "<!doctype html> <html lang=\"fa-IR\"> <head> <meta charset=\"utf-8\"> "
                + "<link rel=\"stylesheet\" href=\"file:///android_asset/css/main.css\"> </head> "
                + "<body> <h3>" + page.getTitle() + "</h3> <div class=\"story\">" + page.getBody() + "</div> </body> </html>";
        WebView webView = (WebView) rootView.findViewById(R.id.permalink_webview);
        webView.loadDataWithBaseURL(getString(R.string.homepage), htmlString, "text/html", "UTF-8", "");
        return rootView;
    }
}
