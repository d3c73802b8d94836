/*
 * Shows a web page whose url and title come from the intent extras, with a progress view shown
 * during the load. The WebView stays invisible until PageProgressClient reports the page finished,
 * and then the two swap visibility. Every finish, including back, plays the reverse slide
 * animation.
 */
package com.norbeto.android.youthapp.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import activity.BaseActivity;

import com.norbeto.android.youthapp.custom.views.CustomProgressView;

import mv.com.dhiraagu.youth.R;

public class WebViewActivity extends BaseActivity {

    private TextView titleView;

    private WebView webView;

    private CustomProgressView progressView;

    private String url = "";

    /**
     * Does nothing for an empty url. The client is set before loadUrl so the finish callback is in
     * place for this load.
     */
    private void loadPage() {
        if (url.length() > 0) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new PageProgressClient());
            progressView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            webView.loadUrl(url);
        }
    }

    /**
     * Overriding finish rather than onBackPressed applies the slide to every way the activity
     * closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.layoutBack) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        titleView = findViewById(R.id.textViewToolBarTitle);
        webView = findViewById(R.id.webView);
        progressView = findViewById(R.id.customProgressView);

        try {
            // With no extras this line throws before the title is set. A null url throws later, at
            // url.length() in loadPage, after the title is shown, and no page is loaded.
            url = getIntent().getExtras().getString("url");
            String title = getIntent().getExtras().getString("title");
            titleView.setText(title);
            loadPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PageProgressClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Hides the progress view and shows the WebView; this runs for each page that finishes,
         * including later navigations.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

}
