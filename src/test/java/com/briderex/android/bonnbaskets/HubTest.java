/*
 * Checks the app's start and main screen against a local relay and game backend, a fresh pair for
 * each test. Tests first set backend fields such as tournamentStartsIn or version. Most then
 * launch MainActivity through launchAs, which fixes the member ID and first-launch flag before
 * setup, or loggedInAs, which also waits for login, leaderboard and event data. The checks read
 * views, dialogs, toasts and drawable resource ids through Robolectric shadows, with markersByIcon
 * and the dialog and header readers collecting them.
 */
package com.briderex.android.bonnbaskets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.Place;
import com.briderex.android.backend.GameBackend;
import com.briderex.android.server.SocketRelay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The hub of the fan app against the game backend stand-in: the tutorial, registration and login,
 * the loading screen, the header, the map markers, the leaderboard, settings and the version lock.
 */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    /**
     * activity stays null until a test launches one, which is why stop checks it before use.
     */
    private SocketRelay relay;
    private GameBackend backend;
    private MainActivity activity;

    @Before
    public void startServers() throws Exception {
        // Relay and backend start before every test, with the backend wired to the relay's URL, so
        // tests can change backend fields before any activity exists.
        relay = new SocketRelay(0).start();
        backend = new GameBackend(relay.getUrl()).start();
    }

    @After
    public void stop() {
        // Cancels the timer and leaves the socket before stopping the servers; when no activity
        // was launched, only the servers are stopped.
        if (activity != null && activity.timer != null) activity.timer.cancel();
        if (activity != null && activity.socketHelper != null) activity.socketHelper.leave();
        if (backend != null) backend.stop();
        if (relay != null) relay.stop();
    }

    /** A member the backend knows opens the app: the login starts at once. */
    private MainActivity launchAs(String memberId) {
        // Both settings are written before the activity is built, so its setup takes the login
        // path; without them it starts TutorialActivity, as the tutorial test shows.
        AppSettings.setMemberID(memberId);
        AppSettings.getInstance().setFirstTimeLaunch(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private MainActivity loggedInAs(String memberId) {
        launchAs(memberId);
        // All three must hold: logged in, map and leaderboard retrieved, and the activity having
        // received event data.
        Steps.waitUntil("logged in, board and event", () -> AppSettings.getInstance().isLoggedin()
                && AppSettings.getInstance().isMapLeaderboardRetrieved() && activity.receivedAnything());
        return activity;
    }

    private void loggedInBeforeTournament() {
        // 3600 s until the start makes the tournament state ABOUT_TO_START instead of STARTED.
        backend.tournamentStartsIn = 3600;
        loggedInAs("2048");
        Steps.waitUntil("tournament ahead", () -> activity.getTournamentState() == TimestampCounter.TOURNAMENT.ABOUT_TO_START);
    }

    private static String latestDialogText() {
        // Reads dialog_text from the most recent dialog; tests call it right after the tap that
        // should show a message dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    private String headerText(int id) {
        // Reads a text view from the header fragment's view by id.
        return ((TextView) activity.headerFragment.getView().findViewById(id)).getText().toString();
    }

    private Map<Integer, Integer> markersByIcon() {
        Map<Integer, Integer> icons = new HashMap<>();
        // Markers are the children of the zoomable map layout.
        ViewGroup map = activity.findViewById(R.id.zoom_content_layout);
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            // Children that are not images, or images without a drawable, are skipped.
            if (!(child instanceof ImageView) || ((ImageView) child).getDrawable() == null) continue;
            int res = shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId();
            // merge counts markers per resource id: the first hunt_green marker stores 1 and each
            // further one adds 1, ending at 3 for three such markers.
            icons.merge(res, 1, Integer::sum);
        }
        return icons;
    }

    @Test
    public void tutorialReturnStartsRegistrationAndLogin() {
        // Built without a member ID or first-launch flag, so the activity starts the tutorial for
        // a result.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tutorialIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        // 3 s later there is still no member ID: login waits for the tutorial's result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("no login before the tutorial returns", AppSettings.getMemberID());

        // The tutorial is built from the captured intent; its start button finishes it, and its
        // result code is handed back to MainActivity directly.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        tutorial.findViewById(R.id.btn_tutorial_start).performClick();
        assertTrue(tutorial.isFinishing());
        shadowOf(activity).receiveResult(tutorialIntent, shadowOf(tutorial).getResultCode(), null);

        Steps.waitUntil("logged in", () -> AppSettings.getInstance().isLoggedin());
        // Registration assigns a four-digit member ID and clears the first-launch flag.
        assertTrue(AppSettings.getMemberID().matches("[0-9]{4}"));
        assertFalse(AppSettings.getInstance().isFirstTimeLaunch());
    }

    @Test
    public void knownMemberLogsInWithoutTutorial() {
        loggedInAs("2048");
        // Drains every started activity intent and checks that none targets TutorialActivity; an
        // intent without a component counts as not the tutorial.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertFalse(TutorialActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
        assertEquals("Jonas Dunk", AppSettings.getInstance().getMyUser().fullName);
        assertEquals("2048", AppSettings.getInstance().getMyUser().memberID);
        // The welcome toast uses the full name from the login.
        assertTrue(ShadowToast.showedToast("Willkommen, Jonas Dunk"));
        // The activity and AppSettings must hold the very same socket helper instance, compared by
        // identity.
        assertNotNull("one socket helper, shared", AppSettings.getInstance().getSocketHelper());
        assertTrue(activity.socketHelper == AppSettings.getInstance().getSocketHelper());
    }

    @Test
    public void loadingScreenFadesOnceLoggedIn() {
        launchAs("2048");
        // The loading screen may hide only once both login and the map and leaderboard data are
        // done.
        Steps.waitUntil("loading screen hidden", () -> activity.mainLoading.isHidden());
        assertTrue(AppSettings.getInstance().isLoggedin() && AppSettings.getInstance().isMapLeaderboardRetrieved());
    }

    @Test
    public void headerShowsNamePointsAndRank() {
        loggedInAs("2048");
        // The header is read once the tournament is running; the extra idle runs pending view
        // updates.
        Steps.waitUntil("tournament running", () -> activity.getTournamentState() == TimestampCounter.TOURNAMENT.STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jonas", headerText(R.id.text_firstname));
        assertEquals("Dunk", headerText(R.id.text_lastname));
        assertEquals("3100", headerText(R.id.text_score));
        assertEquals("2", headerText(R.id.text_level));
        // pb_load set to GONE means the header has finished loading.
        assertEquals(View.GONE, activity.headerFragment.getView().findViewById(R.id.pb_load).getVisibility());
    }

    @Test
    public void mapShowsOneMarkerPerBackendPlace() {
        loggedInAs("2048");
        // Waits until hunt_green icons appear, then expects one marker each for AR, cones, duel
        // and training and three hunt markers, with three game places in settings.
        Steps.waitUntil("markers", () -> markersByIcon().containsKey(R.drawable.hunt_green));
        Map<Integer, Integer> icons = markersByIcon();
        assertEquals(Integer.valueOf(1), icons.get(R.drawable.game_ar_red));
        assertEquals(Integer.valueOf(1), icons.get(R.drawable.cones_bb_icon));
        assertEquals(Integer.valueOf(1), icons.get(R.drawable.duel_green));
        assertEquals(Integer.valueOf(1), icons.get(R.drawable.ball_training));
        assertEquals(Integer.valueOf(3), icons.get(R.drawable.hunt_green));
        assertEquals(3, AppSettings.getInstance().gamePlaces.size());
    }

    @Test
    public void leaderboardOpensWithBackendScores() {
        // Logged in as 1893, whose board position ends up third; rows come highest score first.
        loggedInAs("1893");
        activity.findViewById(R.id.img_lb_btn).performClick();
        Steps.waitUntil("board", () -> activity.findViewById(R.id.blurView).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView board = activity.findViewById(R.id.recycler_leaderboard);
        RecyclerView.Adapter adapter = board.getAdapter();
        assertEquals(3, adapter.getItemCount());
        String[] names = {"Lena", "Jonas", "Mia"};
        String[] scores = {"5200", "3100", "1700"};
        for (int i = 0; i < 3; i++) {
            // Each row is created with its own view type, so rows of different types still bind to
            // matching holders.
            RecyclerView.ViewHolder row = adapter.createViewHolder(board, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            assertEquals(names[i], ((TextView) row.itemView.findViewById(R.id.lead_text_firstname)).getText().toString());
            assertEquals(scores[i], ((TextView) row.itemView.findViewById(R.id.lead_text_score)).getText().toString());
        }
        assertEquals(3, activity.myLeaderboardPosition);
    }

    @Test
    public void settingsShowTermsAndPrivacyFromBackend() {
        loggedInAs("2048");
        // The settings button opens the settings dialog.
        activity.findViewById(R.id.settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());

        // Terms open in the fragment_html fragment and close the settings dialog.
        settings.findViewById(R.id.btn_terms_of_use).performClick();
        Steps.waitUntil("terms", () -> activity.findViewById(R.id.fragment_html) != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.fragment_html).isVisible());
        View html = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_html).getView();
        assertTrue(((TextView) html.findViewById(R.id.txt_html_content)).getText().toString().contains("Play fair"));
        assertFalse(settings.isShowing());

        // Back reopens settings as a new latest dialog; privacy then loads into the same html
        // view, replacing its content and title.
        html.findViewById(R.id.btn_html_back).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.findViewById(R.id.btn_privacy_policy).performClick();
        Steps.waitUntil("privacy", () -> ((TextView) html.findViewById(R.id.txt_html_content)).getText().toString().contains("member id"));
        assertEquals(activity.getString(R.string.privacy_policy), ((TextView) html.findViewById(R.id.txt_html_title)).getText().toString());
    }

    @Test
    public void versionLockShowsWhenBackendVersionDiffers() {
        // A backend version different from the app's must leave a showing dialog with the update
        // button after login.
        backend.version = "2.0";
        loggedInAs("2048");
        Dialog lock = ShadowDialog.getLatestDialog();
        assertNotNull(lock);
        assertTrue(lock.isShowing());
        assertNotNull(lock.findViewById(R.id.btn_update));
    }

    @Test
    public void sameVersionShowsNoLock() {
        loggedInAs("2048");
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog was shown, or the latest one has no update button.
        assertTrue(latest == null || latest.findViewById(R.id.btn_update) == null);
    }

    @Test
    public void unknownMemberStaysOnLoadingScreen() {
        // 9999 is a member ID the backend does not know; after 5 s of clock the app is still
        // logged out and the loading screen stays up.
        launchAs("9999");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(AppSettings.getInstance().isLoggedin());
        assertFalse(activity.mainLoading.isHidden());
    }

    /** The marker rules: AR needs an AR device, games need a running tournament, a used box stays shut. */
    @Test
    public void markerTapsFollowTheRules() {
        loggedInAs("2048");
        Steps.waitUntil("tournament running", () -> activity.getTournamentState() == TimestampCounter.TOURNAMENT.STARTED);
        // The first game place in the map's iteration order is used for the box taps.
        Place box = AppSettings.getInstance().gamePlaces.values().iterator().next();

        // While the tournament runs, an unused box opens the place dialog with its start button.
        box.imageView.performClick();
        Dialog place = ShadowDialog.getLatestDialog();
        assertNotNull(place.findViewById(R.id.btn_start_game));
        place.dismiss();

        // Two seconds pass before each further marker tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Recording the box as used for the current event makes its next tap show gamebox_used.
        AppSettings.getInstance().addUsedBox(activity.getEvent_id(), box);
        box.imageView.performClick();
        assertEquals(activity.getString(R.string.gamebox_used), latestDialogText());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup map = activity.findViewById(R.id.zoom_content_layout);
        // Taps every marker drawn with the AR icon; the app must then report AR as not supported.
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() != null
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.game_ar_red) child.performClick();
        }
        assertEquals(activity.getString(R.string.ar_not_supported), latestDialogText());
    }

    @Test
    public void boxBeforeTournamentShowsOnlyLive() {
        loggedInBeforeTournament();
        // Before the tournament starts, a box tap shows only_live instead of the place dialog.
        AppSettings.getInstance().gamePlaces.values().iterator().next().imageView.performClick();
        assertEquals(activity.getString(R.string.only_live), latestDialogText());
    }

    /** Before the tournament a message is filed under the previous event id; once read it stays read. */
    @Test
    public void boardMessageReadBeforeTournamentStaysRead() {
        loggedInBeforeTournament();
        ImageView icon = activity.findViewById(R.id.img_head_msg);
        // the login's message came with the event and is new
        assertEquals(R.drawable.bonn_message_new, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();

        // Clearing the drawable lets the wait tell when the board message sets the icon again.
        icon.setImageDrawable(null);
        // Posting the same global message again must show the read icon, since it was already read
        // under its stored event id.
        relay.postBoardMessage(backend.globalMessage);
        Steps.waitUntil("message again", () -> icon.getDrawable() != null);
        assertEquals(R.drawable.bonn_message, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
