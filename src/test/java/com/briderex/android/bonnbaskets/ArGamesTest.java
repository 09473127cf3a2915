/*
 * Drives MainActivity's map markers through QR scan and game dialog into the cones, training and
 * shootout AR activities under Robolectric, with a socket relay and game backend started for each
 * test. setUp logs in member 2048 with location and camera permissions, AR support and Bluetooth
 * advertising on. It then waits until the hub is logged in, connected and has its game places.
 * Tests steer the AR scene only through Session.cameraPose and Session.planes and step the main
 * looper in 100 ms frames. They check texts, result codes, extras and points. The shootout tests
 * add a second member on the relay that trades socket events with the app.
 */
package com.briderex.android.bonnbaskets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.backend.GameBackend;
import com.briderex.android.server.SocketRelay;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.NodeParent;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The AR games started from MainActivity's map markers, played by member 2048 on the AR stand-in:
 * the test moves the device (Session.cameraPose) and shows it a floor (Session.planes).
 */
@RunWith(RobolectricTestRunner.class)
public class ArGamesTest {

    private SocketRelay relay;
    private GameBackend backend;
    private ActivityController<MainActivity> hub;
    private MainActivity activity;
    private AppSettings app;
    private Plane floor;
    /**
     * The second member's socket client, created only by the shootout tests; tearDown disconnects
     * it when set.
     */
    private SecondMember lena;
    /**
     * The intent the hub started the shootout with; backOnTheHub hands the game's result back
     * against it.
     */
    private Intent shootoutStart;

    @Before
    public void setUp() throws Exception {
        relay = new SocketRelay(0).start();
        backend = new GameBackend(relay.getUrl()).start();
        app = AppSettings.getInstance();
        // Set before the hub activity is built further down, so it is in place when the hub
        // starts.
        AppSettings.setMemberID("2048");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // Gives every data source an empty media entry, so the sounds the activities play find one
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // The planes list is static on Session, so without clearing a test would start with floors
        // left from an earlier one.
        Session.planes.clear();
        // Phone 1.4 m up and level; throwBall aims from the same height.
        camera(0f, 1.4f, 0f, 0f);
        // A 1 by 1 floor at the origin, added to the session only when a test wants a surface
        // found.
        floor = new Plane(Pose.IDENTITY, 1f, 1f);
        hub = Robolectric.buildActivity(MainActivity.class).setup();
        activity = hub.get();
        // Markers can only be tapped usefully once the hub is logged in, its socket connected and
        // its game places loaded.
        Steps.waitFor(() -> app.isLoggedin() && activity.socketHelper != null && activity.socketHelper.getSocket().connected()
                && !app.gamePlaces.isEmpty());
        Steps.run(500);
    }

    @After
    public void tearDown() {
        // Clients leave first, then the backend and the relay they talk through are stopped.
        if (lena != null) lena.socket.disconnect();
        if (activity != null && activity.socketHelper != null) activity.socketHelper.leave();
        if (backend != null) backend.stop();
        if (relay != null) relay.stop();
    }

    @Test
    public void conesGameFromSurfaceSearchToPointsAdded() {
        // Points before the game, so the final check is relative: the game should add exactly 600.
        int points = app.getUserPoints();
        Intent start = startFromMarker(R.drawable.cones_bb_icon, "BB-PLACE-2");
        assertEquals(ConesActivity.class.getName(), start.getComponent().getClassName());
        ConesActivity cones = Robolectric.buildActivity(ConesActivity.class, start).setup().get();
        // Waits up to 5 s for work on the common fork-join pool to settle before any frame is fed.
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);

        // surface search: a small floor, then one four times as large
        Session.planes.add(floor);
        frames();
        // With only the 1 by 1 floor, the activity still asks to hold the device down.
        assertEquals(cones.getString(R.string.hold_device_down), text(cones, R.id.instructionPlane));
        // 2.1 by 2 gives an area of 4.2 against the first floor's 1, enough to move on to placing
        // the cones.
        floor.setExtent(2.1f, 2f);
        frames();
        assertEquals(cones.getString(R.string.ar_cones_place_on_torus), text(cones, R.id.instructionPlane));

        // cone 1 where the phone is lowered 1.5 m out, then 2 opposite, 3 and 4 at right angles
        camera(1.5f, 0.3f, 0f, 0f);
        frames();
        // After the first cone the player is sent to the opposite side.
        assertEquals(cones.getString(R.string.turn_around_label), text(cones, R.id.instructionPlane));
        camera(-1.5f, 0.3f, 0f, 0f);
        frames();
        camera(0f, 0.3f, -1.5f, 0f);
        frames();
        camera(0f, 0.3f, 1.5f, 0f);
        frames();
        assertEquals(cones.getString(R.string.touch_center_label), text(cones, R.id.instructionPlane));
        // Back at the centre the counter starts at 0.
        camera(0f, 0.3f, 0f, 0f);
        frames();
        assertEquals(cones.getString(R.string.cones2, 0), text(cones, R.id.conesCount));

        // the lit cone carries the floating timer; touching it counts
        for (int touched = 1; touched <= 4; touched++) {
            // The timer node hangs under the lit cone's anchor node, so its parent's anchor pose
            // locates that cone.
            Node timer = find(scene(cones), "Virtual timer");
            Pose cone = ((AnchorNode) timer.getParent()).getAnchor().getPose();
            // Lowering the phone to the cone's x and z counts as a touch and lights the next cone.
            camera(cone.tx(), 0.3f, cone.tz(), 0f);
            frames();
            assertEquals(cones.getString(R.string.cones2, touched), text(cones, R.id.conesCount));
        }

        // at the end of the 120 s: 300 for playing plus 300 for reaching the third best (4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // After the time runs out, the result is OK with the score in ar_score.
        assertEquals(Activity.RESULT_OK, shadowOf(cones).getResultCode());
        assertEquals(600, shadowOf(cones).getResultIntent().getIntExtra("ar_score", -1));
        Steps.run(7000);
        assertTrue(cones.isFinishing());
        assertEquals(points + 600, app.getUserPoints());
    }

    @Test
    public void conesRestartBeforeTheFirstConeIsAFreshGame() {
        // Started directly with leaders 9, 6 and 4 instead of from a marker.
        ConesActivity cones = Robolectric.buildActivity(ConesActivity.class,
                new Intent(app, ConesActivity.class).putExtra("ar_leaders", new int[]{9, 6, 4})).setup().get();
        Session.planes.add(floor);
        frames();
        // Shrinking the found floor to nothing before any cone is placed makes the activity
        // restart itself.
        floor.setExtent(0f, 0f);
        frames();

        Intent restart = shadowOf(cones).getNextStartedActivity();
        // The restart is a fresh game: no saved STATE, and the leaders are passed on, so the third
        // one is still 4.
        assertFalse(restart.hasExtra("STATE"));
        assertEquals(4, restart.getIntArrayExtra("ar_leaders")[2]);
        // the frames until the old game is gone start no further game
        assertNull(shadowOf(cones).getNextStartedActivity());
    }

    @Test
    public void trainingTapBeforeTheFirstFrameThrowsNoBall() {
        // Created, started and resumed without the rest of setup(), and tapped before any frame
        // runs, so no ball node may exist yet.
        TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class,
                new Intent(app, TrainingActivity.class)).create().start().resume().get();
        ((ArFragment) training.getSupportFragmentManager().findFragmentById(R.id.ux_fragment)).getArSceneView().performClick();
        assertNull(training.getBallNode());
    }

    @Test
    public void trainingCountsBallsThatFallThroughTheRim() {
        // The training marker gives the start intent, which carries the ar_training flag.
        Intent start = startTraining();
        TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class, start).setup().get();
        Session.planes.add(floor);
        frames();

        // A throw at 36.87 degrees scores and one at 10 does not, so the count goes 1, 1, 2.
        throwBall(training, 36.87f);
        assertEquals(training.getString(R.string.ar_training_goals, 1), text(training, R.id.text_info));
        throwBall(training, 10f);
        assertEquals(training.getString(R.string.ar_training_goals, 1), text(training, R.id.text_info));
        throwBall(training, 36.87f);
        assertEquals(training.getString(R.string.ar_training_goals, 2), text(training, R.id.text_info));

        // closing ends the training after its result shows; there is no winner
        training.findViewById(R.id.btn_close).performClick();
        // Four seconds of looper time cover the result display before the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(training.isFinishing());
        // The result says training, so no won flag is set.
        assertTrue(shadowOf(training).getResultIntent().getBooleanExtra("training", false));
        assertFalse(shadowOf(training).getResultIntent().hasExtra("won"));
    }

    @Test
    public void conesQuitDialogCancelsTheGame() {
        ConesActivity cones = Robolectric.buildActivity(ConesActivity.class,
                new Intent(app, ConesActivity.class).putExtra("ar_leaders", new int[]{9, 6, 4})).setup().get();
        cones.findViewById(R.id.backButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(cones.isFinishing());

        cones.findViewById(R.id.backButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_quit).performClick();
        assertTrue(cones.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cones).getResultCode());
    }

    @Test
    public void shootoutWonAgainstSecondMemberExchangesScoresAndShowsTheShareDialog() throws Exception {
        int points = app.getUserPoints();
        TrainingActivity shootout = startShootoutAgainstLena();
        String me = AppSettings.getMemberID();
        throwBall(shootout, 36.87f);
        throwBall(shootout, 36.87f);
        // Each goal the app scores reaches the second member as score_player_2 sent by the app's
        // member; two throws give two messages.
        assertEquals(me, lena.next("score_player_2").getString("sender"));
        assertEquals(me, lena.next("score_player_2").getString("sender"));
        // One goal for the opponent, so the app leads 2 to 1.
        lena.send("score_player_1", me, new JSONObject().put("test", "test"));
        Steps.waitFor(() -> shootout.getOpponentScore() == 1);

        Intent data = playToTheEnd(shootout);
        assertTrue(data.getBooleanExtra("won", false));
        assertFalse(data.getBooleanExtra("training", true));
        // two goals reach the third best shootout (2): 300 + 300
        assertEquals(600, data.getIntExtra("ar_score", -1));
        // Points only rise once the hub receives the result.
        backOnTheHub(data);
        assertEquals(points + 600, app.getUserPoints());
        assertTrue(shareDialogShown());
    }

    @Test
    public void shootoutLostAgainstSecondMemberShowsNoShareDialog() throws Exception {
        TrainingActivity shootout = startShootoutAgainstLena();
        // The opponent scores once and the app never throws, so the app loses 0 to 1.
        lena.send("score_player_1", AppSettings.getMemberID(), new JSONObject().put("test", "test"));
        Steps.waitFor(() -> shootout.getOpponentScore() == 1);

        Intent data = playToTheEnd(shootout);
        assertFalse(data.getBooleanExtra("won", true));
        backOnTheHub(data);
        assertFalse(shareDialogShown());
    }

    /**
     * Starts the shootout from its marker against Lena (member 4711). The app is player 2: it asks
     * Lena who she is, and starts once she answers.
     */
    private TrainingActivity startShootoutAgainstLena() throws Exception {
        // The second member joins the relay as 4711; the events named here are the ones the test
        // reads back with next.
        lena = new SecondMember(relay.getUrl(), "4711", "bb_who_you_are", "shootout_started", "score_player_2");
        // Marks 4711 as ready through the REST helper before the shootout marker is used.
        app.getRestHelper().playerReady("4711", (p1, other) -> { });
        Steps.run(500);
        shootoutStart = startFromMarker(R.drawable.game_ar_red, "BB-PLACE-1");
        // The red marker starts a shootout rather than a training.
        assertFalse(shootoutStart.getBooleanExtra("ar_training", true));
        // The hub is paused while the game runs, as when another activity covers it; backOnTheHub
        // resumes it.
        hub.pause();
        TrainingActivity shootout = Robolectric.buildActivity(TrainingActivity.class, shootoutStart).setup().get();
        Session.planes.add(floor);
        frames();

        String me = AppSettings.getMemberID();
        assertEquals(me, lena.next("bb_who_you_are").getString("sender"));
        // The answer carries first name, last name and an empty image; shootout_started follows
        // it.
        lena.send("bb_i_am", me, new JSONObject().put("fName", "Lena").put("lName", "Korb").put("image", ""));
        assertEquals(me, lena.next("shootout_started").getString("sender"));
        return shootout;
    }

    /** Lets the shootout's time run out and returns the result it hands back. */
    private static Intent playToTheEnd(TrainingActivity shootout) {
        // Sixty seconds of main-looper time run out the shootout clock; the steps after it let the
        // activity finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Steps.run(4000);
        assertTrue(shootout.isFinishing());
        ShadowActivity result = shadowOf(shootout);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        return result.getResultIntent();
    }

    /** The hub gets the shootout's result, then resumes. */
    private void backOnTheHub(Intent data) {
        // The result is matched to the intent the shootout was started with, then the hub resumes
        // to act on it.
        shadowOf(activity).receiveResult(shootoutStart, Activity.RESULT_OK, data);
        hub.resume();
    }

    private boolean shareDialogShown() {
        // A dialog counts only while it is showing and its title view reads the share title;
        // dialogs without that view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.dialog_title);
            if (dialog.isShowing() && title != null && title.getText().toString().equals(app.getString(R.string.hub_share_title))) {
                return true;
            }
        }
        return false;
    }

    /** Taps a marker, scans its QR code and starts the AR game from the game dialog. */
    private Intent startFromMarker(int icon, String qr) {
        scan(marker(icon), qr);
        Steps.run(1500);
        // The game dialog opened after the scan holds the start button; its click starts the AR
        // game for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_game).performClick();
        // Games started for a result are read from that queue, not from the plain
        // started-activities queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Intent startTraining() {
        scan(marker(R.drawable.ball_training), "BB-PLACE-4");
        Steps.run(500);
        // Training is started plainly, not for a result, so it is read from the started-activities
        // queue.
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertTrue(start.getBooleanExtra("ar_training", false));
        return start;
    }

    private ImageView marker(int icon) {
        // Markers are the ImageViews in the zoomable layout; one is picked by the drawable
        // resource it was created from.
        ViewGroup content = activity.findViewById(R.id.zoom_content_layout);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == icon) {
                return (ImageView) child;
            }
        }
        // A missing marker fails the test at once rather than returning null.
        throw new AssertionError("no marker");
    }

    private void scan(ImageView marker, String code) {
        Steps.run(1600);
        marker.performClick();
        // Starting from the place dialog shows the QR scanner inside the same dialog.
        activity.placeDialog.findViewById(R.id.btn_start_game).performClick();
        ZXingScannerView scanner = activity.placeDialog.findViewById(R.id.scannerView);
        // The scanner's result handler is private, so it is reached by reflection and fed the code
        // as if a QR code had been read.
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scanner, "mResultHandler");
        handler.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }

    /** Aims the phone at the given pitch from 1.4 m, taps and lets the ball fall. */
    private static void throwBall(TrainingActivity training, float pitch) {
        camera(0f, 1.4f, 0f, pitch);
        frames();
        ArFragment fragment = (ArFragment) training.getSupportFragmentManager().findFragmentById(R.id.ux_fragment);
        fragment.getArSceneView().performClick();
        // Two seconds let the ball fall and be counted before the next throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The phone at (x, y, z), looking down -Z, tilted up by pitch degrees. */
    private static void camera(float x, float y, float z, float pitch) {
        // Rotation about the X axis only, with the pitch in degrees as Sceneform's axisAngle takes
        // it.
        Quaternion q = Quaternion.axisAngle(new Vector3(1f, 0f, 0f), pitch);
        // Pose takes the translation, then the rotation as x, y, z, w.
        Session.cameraPose = new Pose(new float[]{x, y, z}, new float[]{q.x, q.y, q.z, q.w});
    }

    private static NodeParent scene(ConesActivity cones) {
        return ((ArFragment) cones.getSupportFragmentManager().findFragmentById(R.id.ux_fragment)).getArSceneView().getScene();
    }

    /**
     * Depth-first: each child is checked before its own children, the first match is returned, and
     * null when none matches.
     */
    private static Node find(NodeParent parent, String name) {
        for (Node child : parent.getChildren()) {
            if (name.equals(child.getName())) return child;
            Node found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * One frame is 100 ms of main-looper time.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
