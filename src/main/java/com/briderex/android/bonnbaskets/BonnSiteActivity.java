/*
 * Loads the news URL from resources into an in-app WebView after calling Stats.StartNews.
 */
package com.briderex.android.bonnbaskets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briderex.android.Stats;

/**
 * The club's news site, opened from the menu.
 */
public class BonnSiteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonn_site);
        Stats.StartNews();
        WebView webView = findViewById(R.id.web_bonn_site);
        // Without a WebViewClient, links clicked in the page would open an external browser; with
        // the default client they load in this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.hub_news_url));
    }
}
