/*
 * Exercises the EVO SDK against a local OrchestratorStandIn server. Each test builds an EVO from
 * an EVOConfiguration, lists spectator cameras through the asynchronous callback and opens a
 * ConnectionHandle on one of the first camera's encoder streams. Callback results and connection
 * events are pushed into blocking queues, so the test thread can take them in arrival order with a
 * ten-second bound. The server is started fresh before each test and stopped after it, so no
 * connection carries over from one test to the next.
 */
package com.zentebex.evo.android.coresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.coresdk.error.EVOBackendException;
import com.zentebex.evo.android.coresdk.error.EVOConnectionException;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.orchestrator.OrchestratorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EVOTest {

    private OrchestratorStandIn orchestrator;

    @Before
    public void setUp() throws Exception {
        // silentStreamTimesOutAndReconnects stops this server itself in the middle of the test,
        // and tearDown then stops it a second time.
        orchestrator = new OrchestratorStandIn(0, 1).start();
    }

    @After
    public void tearDown() {
        orchestrator.stop();
    }

    /**
     * The username is fixed to admin and only the password and device id vary. That is enough for
     * failuresCarryTheirCause to get a 401 with a wrong password and a 503 with a second device
     * id.
     */
    private EVO evo(String url, String password, String device) {
        EVOConfiguration configuration = new EVOConfiguration();
        configuration.setUrl(url);
        configuration.setUsername("admin");
        configuration.setPassword(password);
        configuration.setDeviceId(device);
        return new EVO(configuration);
    }

    /**
     * Returns whatever the callback delivers first: the camera List on success, or the
     * AbstractEVOException on error. Callers cast it to the type they expect, so a wrong outcome
     * fails the test with ClassCastException. If nothing arrives within ten seconds, the result is
     * null.
     */
    private static Object cameraList(EVO evo) throws InterruptedException {
        final BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
        evo.getSpectatorCameraList(new GetSpectatorCameraListCallback() {
            @Override
            public void onSuccess(List<SpectatorCamera> cameras) {
                answer.add(cameras);
            }

            @Override
            public void onError(AbstractEVOException exception) {
                answer.add(exception);
            }
        });
        return answer.poll(10, TimeUnit.SECONDS);
    }

    /** 401 and 503 reach the caller as EVOBackendException with that status; no server as EVOConnectionException. */
    @Test
    public void failuresCarryTheirCause() throws Exception {
        // The cast also serves as an assertion that a rejected password surfaces as
        // EVOBackendException and not as some other error type.
        EVOBackendException unauthorized = (EVOBackendException) cameraList(evo(orchestrator.getUrl(), "wrong", "d1"));
        assertEquals(401, unauthorized.getStatusCode());
        assertEquals(EVOBackendException.ResponseStatus.UNAUTHORIZED, unauthorized.getResponseStatus());

        EVO first = evo(orchestrator.getUrl(), "ORCHESTRATOR_PASSWORD", "d1");
        List<?> cameras = (List<?>) cameraList(first);
        // Stream index 1 of the first camera. The handle must reach connected before the second
        // device is tried, because the 503 below is expected only while d1 holds a connection.
        ConnectionHandle handle = first.getSpectatorConnection((SpectatorCamera) cameras.get(0),
                ((SpectatorCamera) cameras.get(0)).getEncoderStreams().get(1));
        Events events = new Events();
        handle.addConnectionListener(events);
        handle.connect();
        events.await("connecting");
        events.await("connected");
        // A new listing for the already connected device d1 still succeeds; only the different
        // device id d2 is refused.
        assertTrue(cameraList(first) instanceof List);
        EVOBackendException full = (EVOBackendException) cameraList(evo(orchestrator.getUrl(), "ORCHESTRATOR_PASSWORD", "d2"));
        assertEquals(503, full.getStatusCode());
        assertEquals(EVOBackendException.ResponseStatus.TOO_MANY_USERS, full.getResponseStatus());
        handle.disconnect();

        int closedPort;
        // Opening a ServerSocket on port 0 gets a free port from the OS. Closing it right away
        // leaves that port with nothing listening, so the request fails while connecting and
        // reaches the caller as EVOConnectionException rather than as a backend status.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(cameraList(evo("http://127.0.0.1:" + closedPort + "/LTECamOrchestrator", "x", "d1")) instanceof EVOConnectionException);
    }

    /** A stream that stops is reported after the receive timeout, and the handle connects again after the delay. */
    @Test
    public void silentStreamTimesOutAndReconnects() throws Exception {
        EVO evo = evo(orchestrator.getUrl(), "ORCHESTRATOR_PASSWORD", "d1");
        SpectatorCamera camera = (SpectatorCamera) ((List<?>) cameraList(evo)).get(0);
        ConnectionHandle handle = evo.getSpectatorConnection(camera, camera.getEncoderStreams().get(0));
        Events events = new Events();
        handle.addConnectionListener(events);
        // A small receive timeout and reconnect delay, so the silence after the server stops, and
        // the reconnect that follows, both land within the ten-second waits of Events.await.
        handle.setReceiveTimeout(1);
        handle.setAutomaticReconnect(true);
        handle.setAutomaticReconnectDelay(1);
        handle.connect();
        events.await("connecting");
        events.await("connected");
        // Polls for up to five seconds until the bit rate is nonzero, which proves packets were
        // flowing before the server is cut.
        long deadline = System.currentTimeMillis() + 5000;
        while (handle.getConnectionStats().getBitsPerSecond() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(handle.getConnectionStats().getBitsPerSecond() > 0);
        assertEquals(ConnectionMethod.UNICAST, handle.getConnectionMethod());

        // Stopping the server silences the stream. The expected order is an error, then
        // disconnected, then connecting again from the automatic reconnect.
        orchestrator.stop();
        events.await("error EVOConnectionException");
        events.await("disconnected");
        events.await("connecting");
        assertTrue(handle.getConnectionStats().getConnectionErrors() >= 1);
        handle.disconnect();
    }

    /**
     * Records listener callbacks as strings in arrival order. await takes the next one, so every
     * expected event must be awaited in sequence, and any unexpected event in between fails the
     * assertion. A poll that times out yields null, which fails as well.
     */
    private static final class Events implements ConnectionListener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        void await(String expected) throws InterruptedException {
            assertEquals(expected, events.poll(10, TimeUnit.SECONDS));
        }

        public void onConnecting() {
            events.add("connecting");
        }

        public void onConnected() {
            events.add("connected");
        }

        public void onDisconnected() {
            events.add("disconnected");
        }

        public void onError(AbstractEVOException exception) {
            // Only the exception's simple class name is kept, for example "error
            // EVOConnectionException", so tests match on the type and never on the message.
            events.add("error " + exception.getClass().getSimpleName());
        }

        /**
         * Packet contents are ignored; the tests check throughput through getConnectionStats
         * instead.
         */
        public void onPacketReceived(byte[] data, int offset, int length) {
        }
    }
}
