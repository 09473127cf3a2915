/*
 * Plays a demo-app tile, a VideoView under a DefaultHudView, over the multicast delivery paths and
 * checks which ConnectionMethod the SDK picks. The setup starts an OrchestratorStandIn with a user
 * and creates the eMBMS middleware service pointed at that orchestrator. It routes the
 * middleware's bind intent to that service and resets the EmbmsClientManager singleton and
 * EVOProvider, so each test starts unbound. profile() writes a named orchestrator profile, fixes
 * the current link through Connectivity and rebuilds the EVO; play() lists cameras and starts the
 * tile. Checks poll with await, which keeps advancing the main looper so posted callbacks run.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.qualcomm.embms.EmbmsService;
import com.zentebex.evo.android.coresdk.ConnectionMethod;
import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.GetSpectatorCameraListCallback;
import com.zentebex.evo.android.coresdk.embms.EmbmsClient;
import com.zentebex.evo.android.coresdk.embms.EmbmsClientManager;
import com.zentebex.evo.android.coresdk.embms.EmbmsInfo;
import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.coresdk.model.SpectatorStream;
import com.zentebex.evo.android.playersdk.player.R;
import com.zentebex.evo.android.playersdk.player.view.DefaultHudView;
import com.zentebex.evo.android.playersdk.player.view.VideoView;
import com.zentebex.evo.orchestrator.OrchestratorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A tile of the demo app over the profile's multicast paths: eMBMS on LTE, Wi-Fi multicast on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastPathsTest {

    private OrchestratorStandIn orchestrator;
    private ServiceController<EmbmsService> embms;
    private VideoView videoView;
    private DefaultHudView hud;

    @Before
    public void start() throws Exception {
        orchestrator = new OrchestratorStandIn(0, 10).start();
        orchestrator.addUser("fan", "secret");
        Application app = RuntimeEnvironment.getApplication();
        // the eMBMS middleware of the device, bound by QualcommEmbmsClient
        EmbmsService.setOrchestrator(orchestrator.getUrl(), "fan", "secret");
        embms = Robolectric.buildService(EmbmsService.class).create();
        Intent intent = new Intent("com.qualcomm.embms.IEmbmsService").setPackage("com.qualcomm.embms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.qualcomm.embms", EmbmsService.class.getName()), embms.get().onBind(intent));
        // a new eMBMS service facade and EVO for this test's application
        Field instance = EmbmsClientManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static instance field is set to null through reflection. This drops any manager left
        // by an earlier test in the same process, so the next client binds to the middleware
        // created here.
        instance.set(null, null);
        EVO.init(app);
        // EVOProvider caches an EVO per profile. Destroying the cache keeps an instance built for
        // an earlier test's server from being reused.
        EVOProvider.destroy();

        // The tile is a FrameLayout holding the video view with the HUD on top. It is set as the
        // content of a started activity, so both views are attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout tile = new FrameLayout(activity);
        videoView = new VideoView(activity);
        hud = new DefaultHudView(activity);
        tile.addView(videoView);
        tile.addView(hud);
        activity.setContentView(tile);
    }

    @After
    public void stop() {
        // Playback is stopped first, while the middleware service and the server are still up to
        // take the disconnect and the TMGI deactivation.
        videoView.stopPlayback();
        embms.destroy();
        orchestrator.stop();
    }

    @Test
    public void embmsTilePlaysThroughTheCamerasTmgiAndDeactivatesItOnDisconnect() throws Exception {
        // The arguments are wifiMulticast, embmsBox, onWifi and onLte. Here the eMBMS box is
        // checked and the link is LTE only, so the tile is expected to go through eMBMS.
        EVO evo = profile(false, true, false, true);
        SpectatorCamera camera = play(evo);

        // The middleware's active list must hold exactly the camera's TMGI, widened to long to
        // match the list's element type.
        await(() -> embms.get().activeList().equals(Collections.singletonList((long) camera.getTmgi())));
        await(() -> videoView.getConnectionStats().getPacketsReceived() > 0);
        await(() -> hud.findViewById(R.id.hud_connection_indicator_embms).getVisibility() == View.VISIBLE);

        videoView.stopPlayback();
        // Stopping playback must deactivate the TMGI, which leaves the middleware's list empty.
        await(() -> embms.get().activeList().isEmpty());
    }

    @Test
    public void wifiMulticastTilePlaysFromTheCamerasGroup() throws Exception {
        // The Wi-Fi multicast box is checked and the link is Wi-Fi only. Packets must arrive
        // without eMBMS activating any TMGI.
        EVO evo = profile(true, false, true, false);
        play(evo);

        await(() -> videoView.getConnectionStats().getPacketsReceived() > 0);
        await(() -> hud.findViewById(R.id.hud_connection_indicator_wifi_multicast).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, hud.findViewById(R.id.hud_connection_indicator_embms).getVisibility());
        assertTrue(embms.get().activeList().isEmpty());
    }

    @Test
    public void lostCoverageStopsTheEmbmsStreamAndTheTileReportsIt() throws Exception {
        play(profile(false, true, false, true));
        await(() -> videoView.getConnectionStats().getPacketsReceived() > 0);

        // Once coverage drops, the middleware stops the stream. Through the receive timeout set in
        // play, the tile counts the silence as a connection error.
        embms.get().setCoverage(false);
        await(() -> videoView.getConnectionStats().getConnectionErrors() > 0);
    }

    /** eMBMS counts only on LTE and Wi-Fi multicast only off LTE, each where the camera has a group. */
    @Test
    public void connectionMethodFollowsTheProfileTheLinkAndTheCamera() {
        // Both multicast groups are set on the same camera, so only the profile flags and the link
        // decide the method.
        SpectatorCamera camera = new SpectatorCamera();
        camera.setMulticastAddress("225.7.0.100");
        camera.setWifiMulticastAddress("225.7.0.200");
        SpectatorStream stream = new SpectatorStream();
        // (T,T,F,T) gives EMBMS because eMBMS is allowed on LTE. (T,T,T,F) gives WIFI_MULTICAST
        // because the link is not LTE. (T,F,F,T) is on LTE without the eMBMS box, so it falls to
        // UNICAST even though the Wi-Fi box is checked. After the Wi-Fi group is cleared,
        // (T,F,T,F) also falls back to UNICAST.
        assertEquals(ConnectionMethod.EMBMS, profile(true, true, false, true).getSpectatorConnection(camera, stream).getConnectionMethod());
        assertEquals(ConnectionMethod.WIFI_MULTICAST, profile(true, true, true, false).getSpectatorConnection(camera, stream).getConnectionMethod());
        assertEquals(ConnectionMethod.UNICAST, profile(true, false, false, true).getSpectatorConnection(camera, stream).getConnectionMethod());
        camera.setWifiMulticastAddress(null);
        assertEquals(ConnectionMethod.UNICAST, profile(true, false, true, false).getSpectatorConnection(camera, stream).getConnectionMethod());
    }

    /** The Qualcomm client's callbacks reach the manager's listeners; out of coverage no TMGI is activated. */
    @Test
    public void embmsServiceStateReachesTheManagersListeners() throws Exception {
        // A one-element array lets the anonymous listener hand the latest EmbmsInfo over to the
        // test thread.
        final EmbmsInfo[] info = new EmbmsInfo[1];
        EmbmsClientManager.addClientListener(new EmbmsClientManager.EmbmsClientManagerListener() {
            @Override
            public void onEmbmsInfoChanged(EmbmsInfo eMBMSInfo) {
                info[0] = eMBMSInfo;
            }
        });
        assertTrue(EmbmsClientManager.startEmbmsService());
        // Idling the main looper delivers the bind and the first info update to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info[0].isMiwBound());
        assertEquals("Qualcomm", info[0].getMiwName());
        assertEquals(EmbmsService.VERSION, info[0].getMiwVersion());
        assertEquals(EmbmsClient.CoverageState.COVERAGE_AVAILABLE, info[0].getCoverageState());
        // Signal strength arrives later than the bind, so the test awaits it instead of asserting
        // it right away.
        await(() -> info[0].getSignalStrength() > 0);

        embms.get().setCoverage(false);
        // This is asserted without idling the looper, so the test expects the coverage change to
        // reach the listener during the setCoverage call.
        assertEquals(EmbmsClient.CoverageState.COVERAGE_NOT_AVAILABLE, info[0].getCoverageState());
        // Out of coverage, activateTMGI returns false and the middleware's list stays empty.
        assertFalse(EmbmsClientManager.activateTMGI(1001));
        assertTrue(embms.get().activeList().isEmpty());
    }

    /** The profile's check boxes and the current link, as the login screen leaves them. */
    private EVO profile(boolean wifiMulticast, boolean embmsBox, boolean onWifi, boolean onLte) {
        // Writes the arena profile with this test's server URL and user and sets the static link
        // flags in Connectivity. It then destroys EVOProvider's cache so that getInstance builds a
        // new EVO from these settings. Idling the looper runs the work posted while that EVO is
        // created.
        OrchestratorConfigurationProvider.OrchestratorConfig config = ApplicationState.instance(RuntimeEnvironment.getApplication())
                .getOrchestratorConfigurationProvider().addOrchestratorConfig("arena");
        config.setUrl(orchestrator.getUrl());
        config.setUsername("fan");
        config.setPassword("secret");
        config.setWifiMulticast(wifiMulticast);
        config.setEmbms(embmsBox);
        Connectivity.setIsWifiConnected(onWifi);
        Connectivity.setIsLTEConnected(onLte);
        EVOProvider.destroy();
        EVO evo = EVOProvider.getInstance("arena").getEvo();
        shadowOf(Looper.getMainLooper()).idle();
        return evo;
    }

    /** The first camera's SD stream in the tile, with the HUD's connection indicator on. */
    private SpectatorCamera play(EVO evo) throws Exception {
        // The array and the latch carry the first camera out of the callback. On error the latch
        // is released too, which leaves camera[0] null, so the stream lookup below fails.
        final SpectatorCamera[] camera = new SpectatorCamera[1];
        final CountDownLatch listed = new CountDownLatch(1);
        evo.getSpectatorCameraList(new GetSpectatorCameraListCallback() {
            @Override
            public void onSuccess(List<SpectatorCamera> cameras) {
                camera[0] = cameras.get(0);
                listed.countDown();
            }

            @Override
            public void onError(AbstractEVOException e) {
                listed.countDown();
            }
        });
        assertTrue(listed.await(10, TimeUnit.SECONDS));
        // A short receive timeout, so loss of packets turns into a connection error within await's
        // 15-second window.
        videoView.setConnectionReceiveTimeout(5);
        videoView.startPlayback(evo, camera[0], camera[0].getEncoderStreams().get(1), null);
        hud.startObservingVideoView(videoView);
        hud.enableConnectionTypeIndicator(true);
        return camera[0];
    }

    /**
     * Polls the condition until it holds, and fails after 15 seconds. Each round advances the main
     * looper by 100 ms so posted and delayed handlers run. It then sleeps 50 ms of real time,
     * giving the background threads time to deliver packets.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
