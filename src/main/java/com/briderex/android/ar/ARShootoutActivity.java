/*
 * Hosts the shootout's AR layout. ButterKnife.bind in onCreate fills the info and warning texts,
 * the spinner and the two buttons, which stay null before that call.
 */
package com.briderex.android.ar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.briderex.android.bonnbaskets.R;
import com.github.ybq.android.spinkit.SpinKitView;

/**
 * The shootout screen whose views ARShootoutActivity_ViewBinding binds.
 */
public class ARShootoutActivity extends AppCompatActivity {
    TextView infoText;
    TextView warningText;
    SpinKitView spinner;
    Button closeChallenge;
    Button notificationImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_shootout);
        ButterKnife.bind(this);
    }

    void onCloseTap(View view) {
        // Closing reports RESULT_CANCELED without data, then removes the screen.
        setResult(RESULT_CANCELED);
        finish();
    }
}
