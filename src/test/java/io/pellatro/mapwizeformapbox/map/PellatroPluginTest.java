/*
 * Robolectric tests of PellatroPlugin on a MapView, run against a local IndoorMapApiServer. setUp
 * starts the AccountManager if it has not been started yet, builds the plugin through
 * PellatroPluginFactory and counts every did-load callback in loads and stores every click in
 * clicks. The map field is set only once the main looper runs the getMapAsync callback, so each
 * test first calls waitForLoad, which polls while idling that looper. The tests then check that
 * did-load fires exactly once, that it never fires with the server stopped, how taps become place
 * or map clicks, and how the follow-user modes move the camera.
 */
package io.pellatro.mapwizeformapbox.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.briderex.android.bonnbaskets.R;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.mapwizeformapbox.AccountManager;
import io.pellatro.server.IndoorMapApiServer;

/** The plugin on its own: a plain Application, as io.pellatro needs nothing of the fan app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PellatroPluginTest {

    private IndoorMapApiServer server;
    private MapView mapView;
    private MapboxMap map;
    private PellatroPlugin plugin;
    private int loads;
    private final List<ClickEvent> clicks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // getInstance throws IllegalStateException until start has run, so start is called
            // only when no instance exists yet in this JVM.
            AccountManager.getInstance();
        } catch (IllegalStateException notStartedYetInThisJvm) {
            AccountManager.start(app, app.getString(R.string.pellatro_api_key), app.getString(R.string.pellatro_server_scheme),
                    app.getString(R.string.pellatro_server_host), app.getString(R.string.pellatro_server_path));
        }
        // The server gets the same host and API key strings that the AccountManager was started
        // with.
        server = new IndoorMapApiServer(app.getString(R.string.pellatro_server_host), app.getString(R.string.pellatro_api_key)).start();
        mapView = new MapView(app);
        mapView.onCreate(null);
        plugin = PellatroPluginFactory.create(mapView, new MapOptions.Builder().build(), new UISettings.Builder(app).build());
        plugin.setOnDidLoadListener(loaded -> loads++);
        plugin.addOnClickListener(clicks::add);
        // Until the main looper runs this callback, map stays null.
        mapView.getMapAsync(m -> map = m);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void waitForLoad() throws InterruptedException {
        // The loop runs at most 100 rounds of 50 ms, about 5 seconds, and stops once a load
        // arrives. The sleep gives the server thread time to answer, and idle runs what was posted
        // to the main looper.
        for (int i = 0; i < 100 && loads == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void tapAt(double lat, double lng) {
        // Both touch events go to view pixel (0,0), so centring the camera on the point is what
        // chooses the spot that gets tapped.
        map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(17).build());
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling past the double-tap timeout lets a pending single tap be confirmed, so two tapAt
        // calls in a row are not read as one double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    @Test
    public void loadsTheVenuesPlacesThenFiresDidLoadOnce() throws Exception {
        waitForLoad();
        // The extra wait gives a second did-load time to arrive, so the assertion checks for
        // exactly one load, not just at least one.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loads);
    }

    @Test
    public void withoutTheServerDidLoadNeverFires() throws Exception {
        // With the server stopped, waitForLoad runs all 100 rounds, about 5 seconds, before the
        // assertion.
        server.stop();
        waitForLoad();
        assertEquals(0, loads);
    }

    @Test
    public void aTapOnAPlaceReportsThePlaceAndATapBesideThemReportsAMapClick() throws Exception {
        waitForLoad();
        // The first point lies on the Fanshop place and the second lies beside it. Each tapAt adds
        // one ClickEvent, in order.
        tapAt(50.70511, 7.06095);
        tapAt(50.70600, 7.06040);
        assertEquals(2, clicks.size());
        assertEquals(ClickEvent.PLACE_CLICK, clicks.get(0).getEventType());
        assertEquals("Fanshop", clicks.get(0).getPlace().getTranslations().get(0).getTitle());
        assertEquals("Trikots, Schals und Bälle", clicks.get(0).getPlace().getTranslations().get(0).getSubtitle());
        assertEquals(ClickEvent.MAP_CLICK, clicks.get(1).getEventType());
        assertNull(clicks.get(1).getPlace());
    }

    @Test
    public void followModeTwoKeepsTheCameraOnTheUserAndModeZeroLeavesIt() throws Exception {
        waitForLoad();
        FedProvider provider = new FedProvider();
        plugin.setFollowUserMode(2);
        plugin.setLocationProvider(provider);
        // No looper idle is needed here, so in mode 2 the camera moves inside the feed call.
        provider.feed(50.7049, 7.0601);
        assertEquals(50.7049, map.getCameraPosition().target.getLatitude(), 1e-9);

        plugin.setFollowUserMode(0);
        // In mode 0 the camera keeps its last target of 50.7049.
        provider.feed(50.7052, 7.0607);
        assertEquals(50.7049, map.getCameraPosition().target.getLatitude(), 1e-9);

        // Turning mode 2 back on moves the camera to the last fed location without a new feed.
        plugin.setFollowUserMode(2);
        assertEquals(50.7052, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(7.0607, map.getCameraPosition().target.getLongitude(), 1e-9);

        plugin.onPause();
        // After onPause a new location no longer moves the camera, even in mode 2.
        provider.feed(50.7040, 7.0610);
        assertEquals(50.7052, map.getCameraPosition().target.getLatitude(), 1e-9);
    }

    /** A provider that hands on the locations a test feeds it. */
    private static class FedProvider extends IndoorLocationProvider {

        void feed(double lat, double lng) {
            Location location = new Location("test");
            location.setLatitude(lat);
            location.setLongitude(lng);
            // Dispatching passes the location, with floor 0, to the listeners registered on this
            // provider.
            dispatchIndoorLocationChange(new IndoorLocation(location, 0.0));
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean isStarted() {
            // Because start and stop do nothing, locations come only from feed.
            return true;
        }
    }
}
