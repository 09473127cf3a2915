/*
 * Collects free text and, on send, builds a mailto intent with the app name as subject and the
 * text as body, then leaves the screen.
 */
package com.briderex.android.bonnbaskets;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

/**
 * Lets the user write feedback and hands it to a mail app, addressed to the feedback address.
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        EditText text = findViewById(R.id.edit_feedback);
        findViewById(R.id.btn_feedback_send).setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI matches only apps that handle email, and the chooser
            // lets the user pick one each time.
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.hub_feedback_email)));
            mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            mail.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
            startActivity(Intent.createChooser(mail, getString(R.string.hub_menu_feedback)));
            finish();
        });
    }
}
