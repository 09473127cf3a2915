/*
 * Before each test, a SocketRelay, a GameBackend connected to it and an OrchestratorStandIn are
 * started. After each test they are stopped in reverse order, once the activity's timer and socket
 * have been shut down. The test logs a member in, puts a GPS fix at DomeLocationManager's
 * coordinates and presses the watch button. It waits until StreamActivity is started for a result,
 * then builds it and checks that it starts the player. The player's OK result is passed on to
 * StreamActivity, and StreamActivity's result back to MainActivity. isStream drops every other
 * started request, so the wait can reach the stream request.
 */
package com.briderex.android.bonnbaskets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.briderex.android.backend.GameBackend;
import com.briderex.android.location.DomeLocationManager;
import com.briderex.android.server.SocketRelay;
import com.zentebex.evo.orchestrator.OrchestratorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The hub's watch button: capacity check at the orchestrator stand-in, the player, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchStreamTest {

    private SocketRelay relay;
    private GameBackend backend;
    private OrchestratorStandIn orchestrator;
    private MainActivity activity;

    @Before
    public void startServers() throws Exception {
        // Port 0 gives the relay a free port; the backend then connects to the relay's URL.
        relay = new SocketRelay(0).start();
        backend = new GameBackend(relay.getUrl()).start();
        // the port of the capacity address setting
        orchestrator = new OrchestratorStandIn(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.evo_capacity_url)).getPort(), 10).start();
    }

    @After
    public void stop() {
        // The activity's timer and socket are stopped before the servers they talk to.
        if (activity != null && activity.timer != null) activity.timer.cancel();
        if (activity != null && activity.socketHelper != null) activity.socketHelper.leave();
        if (orchestrator != null) orchestrator.stop();
        if (backend != null) backend.stop();
        if (relay != null) relay.stop();
    }

    /** Other requests (the location settings) go by. */
    private boolean isStream(ShadowActivity.IntentForResult started) {
        // Nothing started yet: the wait keeps going.
        if (started == null) return false;
        if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(StreamActivity.class.getName())) return true;
        // Pops the request just peeked, so the next peek sees the one after it; the stream request
        // itself is left queued.
        shadowOf(activity).getNextStartedActivityForResult();
        return false;
    }

    @Test
    public void watchButtonInTheDomeOpensThePlayerAndComesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppSettings.setMemberID("2048");
        AppSettings.getInstance().setFirstTimeLaunch(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits, for up to 20 s, for both login and a first message from the backend before the
        // fix is fed.
        Steps.waitUntil("logged in", () -> AppSettings.getInstance().isLoggedin() && activity.receivedAnything());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location dome = new Location(LocationManager.GPS_PROVIDER);
        dome.setLatitude(DomeLocationManager.dome_lat);
        dome.setLongitude(DomeLocationManager.dome_lng);
        dome.setTime(System.currentTimeMillis());
        dome.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes through the GPS provider of the shadow LocationManager, as in the map
        // tests.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(dome);

        activity.findViewById(R.id.img_timetowatch2).performClick();
        // Waits, for up to 20 s, for the stream request.
        Steps.waitUntil("the stream screen", () -> isStream(shadowOf(activity).peekNextStartedActivityForResult()));
        // Takes the request that the wait's peek found.
        ShadowActivity.IntentForResult stream = shadowOf(activity).getNextStartedActivityForResult();

        StreamActivity streamActivity = Robolectric.buildActivity(StreamActivity.class, stream.intent).setup().get();
        ShadowActivity.IntentForResult player = shadowOf(streamActivity).getNextStartedActivityForResult();
        // StreamActivity must start the player's MainActivity at once, during setup.
        assertEquals(com.zentebex.evo.android.playersdk.demoapp.MainActivity.class.getName(), player.intent.getComponent().getClassName());
        // The player answers RESULT_OK with exit_code "OK", and StreamActivity must finish on
        // that.
        shadowOf(streamActivity).receiveResult(player.intent, Activity.RESULT_OK, new Intent().putExtra("exit_code", "OK"));
        assertTrue(streamActivity.isFinishing());
        // StreamActivity's own result code and intent go back to the main screen, which must stay
        // open.
        shadowOf(activity).receiveResult(stream.intent, shadowOf(streamActivity).getResultCode(), shadowOf(streamActivity).getResultIntent());
        assertFalse(activity.isFinishing());
    }
}
