package com.briderex.android.bonnbaskets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void startButtonReturnsTheResultThatStartsTheLogin() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        activity.findViewById(R.id.btn_tutorial_start).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(187, shadowOf(activity).getResultCode());
    }
}
