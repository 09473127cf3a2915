/*
 * An activity that at once starts another activity for a result and records a watch start with the
 * shared app timestamp. When that activity returns, it records the exit and finishes itself,
 * passing the returned result code back to its own caller with an exit_code extra.
 */
package com.briderex.android.bonnbaskets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.briderex.android.Stats;

public class StreamActivity extends AppCompatActivity {

    private static final boolean DEBUG_CAPACITY = true;

    /**
     * The requestCode parameter of onActivityResult hides this constant and is never compared, so
     * any returned result finishes this activity.
     */
    public static final int requestCode =  1256;
    private boolean openedActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stream);

        Intent intent = new Intent(this, com.zentebex.evo.android.playersdk.demoapp.MainActivity.class);
        openedActivity = true;

        // The stats start is logged before launching, and the matching ExitWatch call is in
        // onActivityResult.
        Stats.StartWatch(MainActivity.getApp_timestamp());

        startActivityForResult(intent,requestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Stats.ExitWatch(MainActivity.getApp_timestamp());

        Bundle b = new Bundle();

        // The exit_code value is the same on every return; only resultCode differs from one return
        // to the next.
        b.putString("exit_code", "CAPACITY_REACHED");

        Intent returnIntent = new Intent();
        returnIntent.putExtras(b);
        this.setResult(resultCode, returnIntent);
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
