package com.drarera.cuckoo.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.utils.ErrorPageClient;

/**
 * Shows the post's page on the site, from the "permalink" argument. ErrorPageClient keeps links in
 * this view and replaces a failed load with its error page.
 */
public class PermalinkFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.permalink_fragment, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.permalink_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ErrorPageClient());
        webView.loadUrl(getArguments().getString("permalink"));
        return rootView;
    }
}
