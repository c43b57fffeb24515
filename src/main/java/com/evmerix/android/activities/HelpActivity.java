/*
 * Opens a WebView on the url extra or, when none is given, the server's new-content guide page. A
 * toolbar titled Help sits above it, and its navigation icon closes the screen.
 */
package com.evmerix.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evmerix.android.R;
import com.evmerix.android.common.App;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the "url" extra, or the server's new-content guide without one.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.help);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Callers choose the page with this extra; when it is absent getStringExtra returns null
        // and the default guide is used.
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = App.SITE_BASE_URL + "/mobile/new_content_guide";
        }

        WebView webView = findViewById(R.id.help_webview);
        // Links in the guide open here rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
