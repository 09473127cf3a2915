/*
 * Robolectric tests of MapActivity. Before each test, an IndoorMapApiServer is started from the
 * app's host and key strings and fine location is granted. openTheMap builds the activity and
 * polls the main looper until the compass button has a click listener, then fetches the MapboxMap.
 * feedLocation pushes GPS fixes through the shadow LocationManager; assertions then read the
 * camera target, the compass drawable, the place panel and the finishing state. One test instead
 * drives MainActivity against a SocketRelay and GameBackend, and another destroys the map early to
 * check the main looper is left with nothing scheduled.
 */
package com.briderex.android.bonnbaskets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.backend.GameBackend;
import com.briderex.android.server.SocketRelay;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import io.pellatro.server.IndoorMapApiServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Started fresh before each test; closeServer checks for null because startServer can throw
     * before this is assigned.
     */
    private IndoorMapApiServer server;
    private MapActivity activity;
    /**
     * Set by openTheMap; touch sends events to it directly and its size gives the tap and drag
     * coordinates.
     */
    private MapView mapView;
    /**
     * Assigned only inside the getMapAsync callback, so it stays null until the main looper has
     * idled after that call.
     */
    private MapboxMap map;

    @Before
    public void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new IndoorMapApiServer(app.getString(R.string.pellatro_server_host), app.getString(R.string.pellatro_api_key)).start();
        // Granted in the @Before, so the permission is already held when any test builds an
        // activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void openTheMap() throws InterruptedException {
        // setup() runs the whole create, start, postCreate, resume and visible sequence, so the
        // map view is laid out and attached.
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // the plugin has loaded the places once the compass button has its listener
        for (int i = 0; i < 100 && !activity.findViewById(R.id.btn_nav_compass).hasOnClickListeners(); i++) {
            // The real sleep gives background threads time to deliver the server's reply, and the
            // idle then runs what they posted. At most 100 rounds of 50 ms, about 5 s; if the
            // listener never appears the loop just ends without failing.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        mapView = activity.findViewById(R.id.mapview);
        // The callback runs on the main looper, so the idle below is what sets map; without it
        // assertCameraOn would dereference null.
        mapView.getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeServer() {
        if (server != null) server.stop();
    }

    /** Fixes come through the GPS provider at most once a second. */
    private void feedLocation(double lat, double lng) {
        // Advances the looper clock a second before every fix, so consecutive fixes are at least
        // that far apart and none falls inside the once-a-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime time are taken from the current
        // clocks, so each fix is stamped with the moment it is fed.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Delivers the fix to the activity's listeners and runs the camera move they post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertCameraOn(double lat, double lng) {
        LatLng target = map.getCameraPosition().target;
        // A tolerance of 1e-7 degrees passes only a camera that sits on the fix itself.
        assertEquals(lat, target.getLatitude(), 1e-7);
        assertEquals(lng, target.getLongitude(), 1e-7);
    }

    private void touch(int action, long downTime, float x, float y) {
        // Every event of a gesture must pass the same downTime to be read as one gesture; the
        // event time is always the current uptime and the meta state is 0.
        mapView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private int compassIcon() {
        // Compares by the drawable resource the compass image was created from, so the result can
        // be checked against R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.img_nav_compass)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theHubsAndTheMenusMapButtonsOpenTheMap() throws Exception {
        // Port 0 lets the relay pick a free port; the backend is then pointed at the relay's URL.
        SocketRelay relay = new SocketRelay(0).start();
        GameBackend backend = null;
        MainActivity main = null;
        try {
            backend = new GameBackend(relay.getUrl()).start();
            // The member id and the first-launch flag are set before MainActivity is built, so it
            // starts as a returning member.
            AppSettings.setMemberID("2048");
            AppSettings.getInstance().setFirstTimeLaunch(false);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            while (shadowOf(main).getNextStartedActivityForResult() != null) ;

            main.findViewById(R.id.img_main_gotonav).performClick();
            ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MapActivity.class.getName(), opened.intent.getComponent().getClassName());
            // The hub's button must start the map for a result under NAVMAP_REQUEST_CODE.
            assertEquals(MainActivity.NAVMAP_REQUEST_CODE, opened.requestCode);

            // the map's result unlocks the map buttons 2 s later
            shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            main.findViewById(R.id.navi).performClick();
            opened = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MapActivity.class.getName(), opened.intent.getComponent().getClassName());
            // Only the low 16 bits are compared, because a request started from a fragment can
            // carry more in the upper bits.
            assertEquals(0xEE, opened.requestCode & 0xffff);
        } finally {
            // Cleanup goes from clients to servers: the activity's timer and socket, then the
            // backend, and last the relay the backend connects to.
            if (main != null && main.timer != null) main.timer.cancel();
            if (main != null && main.socketHelper != null) main.socketHelper.leave();
            if (backend != null) backend.stop();
            relay.stop();
        }
    }

    @Test
    public void theMapFollowsTheUsersLocation() throws Exception {
        openTheMap();
        // Two fixes in turn: the camera must land on each, which shows it keeps following.
        feedLocation(50.7049, 7.0601);
        assertCameraOn(50.7049, 7.0601);
        feedLocation(50.7052, 7.0607);
        assertCameraOn(50.7052, 7.0607);
    }

    @Test
    public void aGestureStopsFollowingAndTheCompassButtonResumesIt() throws Exception {
        openTheMap();
        feedLocation(50.7049, 7.0601);
        long down = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // Five moves of 30 px, 20 ms apart, carry the finger 150 px right of centre, far enough to
        // count as a drag rather than a tap.
        for (int step = 1; step <= 5; step++) {
            SystemClock.sleep(20);
            touch(MotionEvent.ACTION_MOVE, down, x + 30 * step, y);
        }
        // The up event comes at the last move's position, x + 150.
        touch(MotionEvent.ACTION_UP, down, x + 150, y);
        assertEquals(R.drawable.can_rotate_enabled, compassIcon());

        feedLocation(50.7052, 7.0607);
        // After the drag the camera must not move to the new fix.
        assertFalse(Math.abs(map.getCameraPosition().target.getLatitude() - 50.7052) < 1e-7);

        activity.findViewById(R.id.btn_nav_compass).performClick();
        assertEquals(R.drawable.can_rotate_locked, compassIcon());
        // Resuming centres the camera on the fix that arrived while it was not following.
        assertCameraOn(50.7052, 7.0607);
    }

    @Test
    public void aTapOnAPlaceShowsItsTitleAndSubtitle() throws Exception {
        openTheMap();
        // following puts the fan shop, where the user stands, under the map's centre
        feedLocation(50.70511, 7.06095);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, down, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        // Waiting past the double-tap timeout lets the tap be confirmed as a single tap, not the
        // first half of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));

        // The panel is the view of the fragment held in frag_nav_placeinfo.
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.frag_nav_placeinfo).getView();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Fanshop", ((TextView) panel.findViewById(R.id.txt_navplace_title)).getText().toString());
        assertEquals("Trikots, Schals und Bälle", ((TextView) panel.findViewById(R.id.txt_navplace_subtitle)).getText().toString());
    }

    @Test
    public void aMapLeftBeforeItsPlacesLoadLeavesNothingPending() throws Exception {
        // Without setup() the activity gets only create, start and resume, so the test can stop it
        // itself.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).create().start().resume();
        // the user leaves the map as soon as it shows, before its places have loaded
        new Handler(Looper.getMainLooper()).post(() -> controller.pause().stop().destroy());
        // The controller still returns the destroyed activity, so its views can be polled.
        activity = controller.get();
        // the places load after all; the compass button gets its listener then
        for (int i = 0; i < 100 && !activity.findViewById(R.id.btn_nav_compass).hasOnClickListeners(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Six seconds let any delayed task of up to that length run; after that,
        // getNextScheduledTaskTime returns Duration.ZERO only when no task remains on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void backWorksAfterFiveSecondsAndReturnsOk() throws Exception {
        openTheMap();
        activity.findViewById(R.id.btn_nav_back).performClick();
        // A back press before five seconds have passed must not close the map.
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five seconds the progress bar is gone and the second back press finishes the map
        // with RESULT_OK.
        assertEquals(View.GONE, activity.findViewById(R.id.scan_progress_bar2).getVisibility());
        activity.findViewById(R.id.btn_nav_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
