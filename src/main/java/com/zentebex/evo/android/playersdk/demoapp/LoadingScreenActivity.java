/*
 * Shows a spinner, then opens MainActivity and closes itself; the slot container event callbacks
 * do nothing.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class LoadingScreenActivity extends AppCompatActivity implements SlotContainer.SlotEntityEventListener {

    private static String TAG = "LoadingScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println(TAG + "screen started");
        setContentView(R.layout.activity_loading_screen);
        final View spinner1 = findViewById(R.id.mainSpinner1);
        spinner1.setVisibility(View.VISIBLE);

        // The Handler posts to the main thread's looper, and run sleeps another 1000 ms on that
        // thread, so MainActivity starts about 3.5 s after onCreate.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Intent myIntent = new Intent(LoadingScreenActivity.this, MainActivity.class);
                LoadingScreenActivity.this.startActivity(myIntent);
                // Finishing removes the loading screen, so Back does not return to it.
                LoadingScreenActivity.this.finish();
                System.out.println("Going to Profile Data");
            }
        }, 2500);
    }

    /**
     * Camera list and configuration events are accepted but ignored.
     */
    @Override
    public void onCameraListError(Reason reason, String message) {

    }

    @Override
    public void onCameraListUpdated() {

    }

    @Override
    public void onCameraListUpdateStart() {

    }


    @Override
    public void onMissingConfiguration() {

    }
}
