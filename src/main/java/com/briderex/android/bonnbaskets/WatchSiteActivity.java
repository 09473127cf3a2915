package com.briderex.android.bonnbaskets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Tells why the live stream can't be watched now (extras "title" and "content"); without them it
 * shows the general watch information.
 */
public class WatchSiteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_site);
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        if (title != null) ((TextView) findViewById(R.id.txt_watch_title)).setText(title);
        if (content != null) ((TextView) findViewById(R.id.txt_watch_content)).setText(content);
        findViewById(R.id.btn_watch_close).setOnClickListener(v -> finish());
    }
}
