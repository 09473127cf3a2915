/*
 * Tests for the news site, watch site and feedback screens. Each test builds MainActivity,
 * triggers one of its menu buttons or showWatchSiteActivity, and uses nextStarted to find the
 * intent for the expected screen. It then builds that screen from the intent and checks what it
 * loads, shows or sends.
 */
package com.briderex.android.bonnbaskets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The small screens that the menu and the watch paths of the main screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private MainActivity activity;

    @Before
    public void openMainScreen() {
        // A fresh main screen before each test, so the started-activity queue holds only what that
        // test triggers.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent nextStarted(Class<?> screen) {
        // Each intent read here is removed from the queue, including those skipped for having no
        // component or naming another class. When the queue runs empty, the loop ends in an
        // AssertionError that names the screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName()))
                return started;
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    @Test
    public void newsOpensTheNewsSite() {
        // The news button sits in the view of the mainMenu fragment.
        activity.mainMenu.getView().findViewById(R.id.news).performClick();
        BonnSiteActivity news = Robolectric.buildActivity(BonnSiteActivity.class, nextStarted(BonnSiteActivity.class)).setup().get();
        WebView web = news.findViewById(R.id.web_bonn_site);
        // The web view's last loaded URL must be the hub_news_url string.
        assertEquals(news.getString(R.string.hub_news_url), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void watchSiteTellsWhyTheStreamIsNotOpen() {
        // The title and content passed in must reach the watch site's two text views unchanged.
        activity.showWatchSiteActivity(activity.getString(R.string.location_r_title), activity.getString(R.string.location_too_farr));
        WatchSiteActivity site = Robolectric.buildActivity(WatchSiteActivity.class, nextStarted(WatchSiteActivity.class)).setup().get();
        assertEquals(site.getString(R.string.location_r_title), ((TextView) site.findViewById(R.id.txt_watch_title)).getText().toString());
        assertEquals(site.getString(R.string.location_too_farr), ((TextView) site.findViewById(R.id.txt_watch_content)).getText().toString());
    }

    @Test
    public void feedbackGoesToAMailToTheFeedbackAddress() {
        activity.mainMenu.getView().findViewById(R.id.img_mmenu_feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(FeedbackActivity.class)).setup().get();
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("More duels, please");
        feedback.findViewById(R.id.btn_feedback_send).performClick();

        // The started intent wraps the mail intent in EXTRA_INTENT, the way a chooser intent does,
        // so the mail is unwrapped before it is checked.
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes to a mailto: URI built from hub_feedback_email, with the typed text as
        // EXTRA_TEXT, and the feedback screen finishes.
        assertEquals("mailto:" + feedback.getString(R.string.hub_feedback_email), mail.getDataString());
        assertEquals("More duels, please", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }
}
