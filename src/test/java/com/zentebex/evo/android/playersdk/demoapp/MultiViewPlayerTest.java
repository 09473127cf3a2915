/*
 * Drives MainActivity's multi-view player against an OrchestratorStandIn server. open() writes the
 * default profile, with this server's URL, and a four-view FragmentMultiViewConfiguration into
 * ApplicationState, then launches the activity, optionally in expert mode. Slots are read back
 * through ApplicationState: index -1 is the main slot and 0 upward are the grid tiles. Every check
 * polls with waitFor, which advances the main looper while background threads fetch cameras and
 * receive packets. tearDown destroys the activity, then clears EVOProvider, stops the server and
 * removes the spinner property, and the last three run even if the activity teardown throws.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.playersdk.player.view.VideoView;
import com.zentebex.evo.orchestrator.OrchestratorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The demo app's multi-view player against the orchestrator stand-in, as the fan app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiViewPlayerTest {

    /**
     * The key under which both the multi-view configuration and its fragment state are stored in
     * ApplicationState.
     */
    private static final String CONFIG = "MainActivity_MultiView";
    private OrchestratorStandIn orchestrator;
    private ActivityController<MainActivity> controller;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        orchestrator = new OrchestratorStandIn(0, 10).start();
        // a Spinner reports a selection once, when it is laid out, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        try {
            if (controller != null) {
                // The remaining lifecycle steps run here, so the activity's teardown happens while
                // the server is still running.
                controller.pause().stop().destroy();
            }
        } finally {
            // the app caches each profile's EVO (with the URL of this test's server) for the process
            EVOProvider.destroy();
            orchestrator.stop();
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** The default profile points at the stand-in (its URL is a setting; the test's server has a free port). */
    private MainActivity open(String password, boolean expert) {
        // The profile name, username and default password come from app resources. Only the URL is
        // replaced, and the password is a parameter so that a test can pass a wrong one.
        String profile = app.getString(R.string.provisioning_service_default_orchestrator_profile_name);
        ApplicationState state = ApplicationState.instance(app);
        OrchestratorConfigurationProvider.OrchestratorConfig config =
                state.getOrchestratorConfigurationProvider().addOrchestratorConfig(profile);
        config.setUrl(orchestrator.getUrl());
        config.setUsername(app.getString(R.string.provisioning_service_default_orchestrator_username));
        config.setPassword(password);
        FragmentMultiViewConfiguration views = new FragmentMultiViewConfiguration();
        // With four views, the tests find four grid tiles, slots 0 to 3, besides the main slot.
        views.setNumberOfView(4);
        views.setEvoProfile(profile);
        state.addFragmentConfiguration(CONFIG, views);
        Intent intent = new Intent(app, MainActivity.class);
        // chooseNumberOfViews opens the player in this mode before it uses the config panel's
        // spinner and commit button.
        if (expert) {
            intent.putExtra("application_mode_requested", "application_mode_expert");
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity openAndWaitForCameras() {
        MainActivity activity = open(app.getString(R.string.provisioning_service_default_orchestrator_password), false);
        // Waits until both the main slot and the last of the four tiles hold a camera, which shows
        // the camera list has reached every slot.
        waitFor("cameras in the main view and the grid", new Callable<Boolean>() {
            public Boolean call() {
                return camera(-1) != null && camera(3) != null;
            }
        });
        return activity;
    }

    private static Slot slot(int index) {
        // A negative index selects the main slot; any other index selects the grid slot at that
        // position. ApplicationState is read with null, so it must already exist, which open()
        // ensures.
        return index < 0 ? ApplicationState.instance(null).getMainSlot() : ApplicationState.instance(null).getSlots().getSlots(index);
    }

    private static SpectatorCamera camera(int index) {
        return slot(index).getCurrentCamera();
    }

    private static String hudText(int index, int id) {
        return ((TextView) slot(index).getView().findViewById(id)).getText().toString();
    }

    /**
     * Waits for at most 20 seconds. Each round advances the main looper by 100 ms and then sleeps
     * 50 ms of real time for the network threads. An exception thrown by the condition, such as a
     * NullPointerException from a slot without a camera, is wrapped in AssertionError and fails at
     * once. fail's own AssertionError is an Error, not an Exception, so it passes through the
     * catch unwrapped.
     */
    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cameraListFillsMainViewAndGrid() {
        openAndWaitForCameras();
        // The main view must show a camera whose name contains cam_1. The four tiles must each
        // show a different camera, so the set of names reaches four.
        assertTrue(camera(-1).getName().contains("cam_1"));
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            names.add(camera(i).getName());
            waitForHudName(i);
        }
        assertEquals(4, names.size());
    }

    private static void waitForHudName(final int index) {
        waitFor("stream name on tile " + index, new Callable<Boolean>() {
            public Boolean call() {
                return hudText(index, R.id.hud_stream_name).equals(camera(index).getName());
            }
        });
    }

    /** Robolectric's SurfaceViews get no surface of their own: hand the tiles' render views one, as a device does. */
    private static void createSurfaces(int tiles) {
        for (int i = 0; i < tiles; i++) {
            for (SurfaceView view : surfaceViews(slot(i).getView(), new ArrayList<SurfaceView>())) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                // Iterates over a copy of the callback list, since a callback may add or remove
                // callbacks while it is being called. Each callback is told the surface is 320x180
                // in RGBA_8888.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 180);
                }
            }
        }
    }

    /**
     * Depth-first walk that collects every SurfaceView under view into found, and returns that
     * same list.
     */
    private static List<SurfaceView> surfaceViews(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaceViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void tileHudShowsRisingBitRate() {
        openAndWaitForCameras();
        // Before any surface exists, the speed text must not yet show 0.1 Mb/s or more. The
        // pattern matches 0.x with a nonzero x, or any text that starts with a digit from 1 to 9.
        // For example, "0.0 Mb/s" passes and "2.3 Mb/s" would fail.
        assertFalse(hudText(0, R.id.hud_video_speed).matches("0\\.[1-9] Mb/s|[1-9].*"));
        // Surfaces are handed out only after that first check, so the rate seen afterwards, for
        // example 0.4 Mb/s or 1.2 Mb/s, is the one that rises after they exist.
        createSurfaces(4);
        waitFor("a bit rate from the received packets on tile 0", new Callable<Boolean>() {
            public Boolean call() {
                return hudText(0, R.id.hud_video_speed).matches("0\\.[1-9] Mb/s|[1-9].* Mb/s");
            }
        });
    }

    @Test
    public void tileGoesFullScreenAndBack() {
        MainActivity activity = openAndWaitForCameras();
        final GridLayout grid = activity.findViewById(R.id.grid_layout);
        // The overlay button on tile 1 enters full screen. The grid must then hold a single
        // wrapper whose first child is tile 1's view, and the fragment state must record the mode.
        slot(1).getView().findViewById(R.id.hud_fullscreen_button_overlay).performClick();
        waitFor("tile 1 alone in the grid", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 1 && ((ViewGroup) grid.getChildAt(0)).getChildAt(0) == slot(1).getView();
            }
        });
        assertTrue(ApplicationState.instance(null).getFragmentState(CONFIG).isFullScreenMode);
        // Back must leave full screen and bring the four tiles back without finishing the
        // activity.
        activity.onBackPressed();
        waitFor("the four tiles back", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 4;
            }
        });
        assertFalse(ApplicationState.instance(null).getFragmentState(CONFIG).isFullScreenMode);
        assertFalse(activity.isFinishing());
    }

    /** A tile locked again before its start has run on the main thread opens no stream. */
    @Test
    public void tileLockedRightAfterUnlockOpensNoStream() throws Exception {
        openAndWaitForCameras();
        VideoView tileVideo = null;
        // Looks for the tile's VideoView among the direct children of its view; if there were
        // several, the last match would be kept. The final copy below lets the anonymous Callable
        // use it.
        for (int i = 0; i < slot(3).getView().getChildCount(); i++) {
            if (slot(3).getView().getChildAt(i) instanceof VideoView) {
                tileVideo = (VideoView) slot(3).getView().getChildAt(i);
            }
        }
        final VideoView video = tileVideo;
        waitFor("the tile's stream", new Callable<Boolean>() {
            public Boolean call() {
                return video.getConnectionStats().getPacketsReceived() > 0;
            }
        });
        slot(3).lock();
        // the stop's disconnect, or its 2 s timeout, leaves the tile stopped
        Thread.sleep(2500);
        idle();
        // Unlock and lock again in the same main-thread turn, so the start that unlock queues has
        // not run before the second lock. The packet count read after idling must still be the
        // same 1.5 seconds later.
        slot(3).unlock();
        slot(3).lock();
        idle();
        long received = video.getConnectionStats().getPacketsReceived();
        Thread.sleep(1500);
        idle();
        assertEquals(received, video.getConnectionStats().getPacketsReceived());
    }

    /** In full screen, ▶ shows the camera after the one the tile shows, ◀ the one before it. */
    @Test
    public void fullScreenArrowsStepFromTheShownCamera() {
        openAndWaitForCameras();
        List<SpectatorCamera> cameras = ApplicationState.instance(null).getSlots().getCameras();
        slot(2).getView().findViewById(R.id.hud_fullscreen_button_overlay).performClick();
        idle();
        // The position, by name, of the camera tile 2 shows. Right moves to (shown + 1) mod size,
        // and two lefts from there land at (shown - 1 + size) mod size. With five cameras and
        // shown = 4, right gives 0, and the lefts go to 4 and then 3.
        final int shown = indexOf(cameras, camera(2));
        slot(2).getView().findViewById(R.id.right_arrow).performClick();
        assertEquals(cameras.get((shown + 1) % cameras.size()).getName(), camera(2).getName());
        slot(2).getView().findViewById(R.id.left_arrow).performClick();
        slot(2).getView().findViewById(R.id.left_arrow).performClick();
        assertEquals(cameras.get((shown - 1 + cameras.size()) % cameras.size()).getName(), camera(2).getName());
        // The fragment state must still name tile 2 as the full-screen slot after the arrow steps.
        assertEquals(2, ApplicationState.instance(null).getFragmentState(CONFIG).slot_id_in_fullscreen_mode);
    }

    /**
     * Compares cameras by name rather than by reference, and returns -1 when no name matches.
     */
    private static int indexOf(List<SpectatorCamera> cameras, SpectatorCamera camera) {
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).getName().equals(camera.getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Tile 1's camera is not the chooser's first entry, so the chooser opens on it (see FragmentMultiView's spinner flag). */
    @Test
    public void cameraChooserSwitchesTileCamera() {
        MainActivity activity = openAndWaitForCameras();
        final String before = camera(1).getName();
        waitForHudName(1);
        // Clicking the stream name opens the chooser, which must preselect the tile's current
        // camera.
        slot(1).getView().findViewById(R.id.hud_stream_name).performClick();
        idle();
        Spinner chooser = activity.findViewById(R.id.stream_selection_spinner);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertEquals(before, chooser.getSelectedItem());
        // Picks the first entry whose text differs from the tile's current camera.
        int other = 0;
        while (chooser.getItemAtPosition(other).equals(before)) {
            other++;
        }
        final String chosen = (String) chooser.getItemAtPosition(other);
        chooser.setSelection(other);
        waitFor("tile 1 showing " + chosen, new Callable<Boolean>() {
            public Boolean call() {
                return camera(1).getName().equals(chosen) && hudText(1, R.id.hud_stream_name).equals(chosen);
            }
        });
        // After the switch the chooser hides again.
        assertEquals(View.GONE, chooser.getVisibility());
    }

    /** Opens the player in expert mode, waits for its four tiles and commits the given number of views in the config panel. */
    private GridLayout chooseNumberOfViews(int views) {
        MainActivity activity = open(app.getString(R.string.provisioning_service_default_orchestrator_password), true);
        final GridLayout grid = activity.findViewById(R.id.grid_layout);
        waitFor("four tiles", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 4 && camera(3) != null;
            }
        });
        ((Spinner) activity.findViewById(R.id.number_of_views)).setSelection(views);
        activity.findViewById(R.id.multiview_config_commit_button_id).performClick();
        return grid;
    }

    @Test
    public void configPanelChangesNumberOfViews() {
        final GridLayout grid = chooseNumberOfViews(2);
        waitFor("two tiles", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 2;
            }
        });
        assertEquals(2, ApplicationState.instance(null).getFragmentConfiguration(CONFIG).getNumberOfView());
    }

    /** Five views for the stand-in's five cameras: the main view takes one, each tile shown another. */
    @Test
    public void asManyViewsAsCamerasGiveEveryTileACamera() {
        final GridLayout grid = chooseNumberOfViews(5);
        idle();
        waitFor("a camera on every tile", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (camera(i) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Although five views were chosen, the grid holds four children. Each of them must get a
        // camera and show its name in the HUD.
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            waitForHudName(i);
        }
    }

    @Test
    public void wrongCredentialsBringTheUnauthorizedPopup() {
        // With a wrong password the orchestrator refuses the login, and the popup must show the
        // unauthorized string resource.
        open("wrong", false);
        assertEquals(app.getString(R.string.unauthorized_popup), waitForPopupText());
    }

    /** A full orchestrator brings the capacity popup; its button hands the reason back to the caller. */
    @Test
    public void fullOrchestratorBringsTheCapacityPopup() {
        // With capacity set to zero before the player opens, the orchestrator refuses the login,
        // and the capacity popup is expected.
        orchestrator.setCapacity(0);
        MainActivity activity = open(app.getString(R.string.provisioning_service_default_orchestrator_password), false);
        assertEquals(app.getString(R.string.capacity_reached_popup), waitForPopupText());
        // The popup's exit button must finish the activity with RESULT_OK and put the popup's
        // reason into the exit_code extra of the result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.exit_app_layout_btn).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.capacity_reached_popup), shadowOf(activity).getResultIntent().getStringExtra("exit_code"));
    }

    /**
     * Waits until the latest popup window is showing, then reads its reason text view.
     */
    private static String waitForPopupText() {
        waitFor("the exit popup", new Callable<Boolean>() {
            public Boolean call() {
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing();
            }
        });
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.exit_app_layout_reason)).getText().toString();
    }

    /**
     * Advances only the looper clock, by 200 ms, with no real sleep. It runs work posted by clicks
     * but gives network threads no extra time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
