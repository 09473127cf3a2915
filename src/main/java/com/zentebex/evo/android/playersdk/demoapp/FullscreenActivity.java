/*
 * Shows one slot's view full screen, chosen by the list index passed as INTENT_EXTRA_SLOT_INDEX.
 * onResume locks every other slot, switches the chosen slot to single-view mode, resumes it and
 * attaches its view, while onPause pauses it and detaches the view. The slot's fullscreen button
 * tells the slot container an activity switch is coming and closes this activity.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.zentebex.evo.android.playersdk.player.view.DefaultHudView;

import java.util.ListIterator;

public class FullscreenActivity extends AppCompatActivity {

    public static final String INTENT_EXTRA_SLOT_INDEX = "INTENT_EXTRA_SLOT_INDEX";
    FrameLayout compositeViewLayout;
    private static final String TAG = "FullscreenActivity";
    private int slot_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        compositeViewLayout = findViewById(R.id.compViewLayoutFullScreen);
        Log.e("foo", "adding composite view 2");


        // A list index that defaults to 0 when the extra is missing; the mode set here is set
        // again in onResume.
        slot_id = getIntent().getIntExtra(INTENT_EXTRA_SLOT_INDEX, 0);
        ApplicationState.instance(getApplicationContext()).getSlots().getSlots(slot_id).setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
    }

    @Override
    protected void onPause() {

        Log.d(TAG, "onPause start");
        Slot slot = ApplicationState.instance(getApplicationContext()).getSlots().getSlots(slot_id);

        slot.onPause(this);
        // An Android view can have only one parent, so detaching lets another screen add the same
        // slot view.
        compositeViewLayout.removeView(slot.getView());
        super.onPause();
        Log.d(TAG, "onPause end");

    }

    @Override
    protected void onResume() {

        Log.d("foo", " foo full screen ");

        Log.d(TAG, "onResume start ");

        // Every slot except the full-screen one is locked. slot_id is a list index; the slot at
        // index i has the number i + 1.
        for (ListIterator<Slot> iter = ApplicationState.instance(null).getSlots().listIerator(); iter.hasNext(); ) {
            Slot s = iter.next();
            if (s.getSlotNumber() != slot_id + 1) {
                s.lock();
            }
        }

        Slot slot = ApplicationState.instance(getApplicationContext()).getSlots().getSlots(slot_id);

        slot.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
        slot.onResume(this);

        // The slot view fills the whole layout.
        compositeViewLayout.addView(slot.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        slot.getView().setVisibility(View.VISIBLE);

        super.onResume();
        Log.d(TAG, "onResume end ");

        // Installed on each resume, after the view is attached; activitySwitchImminent is called
        // before finish returns to the previous screen.
        ApplicationState.instance(getApplicationContext()).getSlots().getSlots(slot_id).getView().enableFullscreenButton(DefaultHudView.FullscreenButtonState.FULLSCREEN, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationState.instance(null).getSlots().activitySwitchImminent();
                FullscreenActivity.this.finish();
            }
        });
    }
 }
