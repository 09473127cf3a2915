/*
 * Tests MspEngine and MspStreamingManager, built on one RpcHttpJson, against an MspEngineStandIn
 * on a free local port. Every listener callback is recorded as a string in events, so a test can
 * compare the exact order. Other tests call RpcHttpJson directly, against a JDK HttpServer and a
 * raw ServerSocket, to check id matching, connection reuse, resending and error types.
 * ChunkedInputStream is tested on in-memory bytes.
 */
package com.galtenex.msp.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.embmsserver.MspEngineStandIn;
import com.galtenex.msp.MspException;
import com.galtenex.msp.MspRegistrationParameters;
import com.galtenex.msp.event.connection.ConnectionEvent;
import com.galtenex.msp.event.connection.DisconnectionEvent;
import com.galtenex.msp.event.connection.IMspConnectionListener;
import com.galtenex.msp.event.connection.ProtocolErrorEvent;
import com.galtenex.msp.event.registration.IRegistrationListener;
import com.galtenex.msp.event.registration.RegistrationErrorEvent;
import com.galtenex.msp.event.registration.RegistrationEvent;
import com.galtenex.msp.event.service.IServiceStreamingListener;
import com.galtenex.msp.event.service.ServiceAvailabilityChangeEvent;
import com.galtenex.msp.event.service.ServiceStreamingEvent;
import com.galtenex.msp.event.service.ServiceStreamingOpenedEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The MSP library's engine and streaming manager over JSON-RPC, against the engine stand-in. */
public class MspRpcTest {

    private final MspEngineStandIn standIn = new MspEngineStandIn();
    /**
     * Listener callbacks in the order they arrive, such as "opened 7"; tests compare the whole
     * list.
     */
    private final List<String> events = new ArrayList<>();
    private final RpcHttpJson rpc = new RpcHttpJson();
    private final MspEngine engine = new MspEngine(rpc);
    /**
     * Both are built on rpc; in these tests the streaming calls follow engine.connect and set no
     * server of their own.
     */
    private final MspStreamingManager streaming = new MspStreamingManager(rpc);
    private URL url;

    @Before
    public void start() throws IOException {
        // The port is read off a socket that is closed again at once, then handed to the
        // MspEngineStandIn.
        int port = freePort();
        standIn.start(port);
        url = new URL("http://127.0.0.1:" + port + "/ewmsp");
        // Each listener only appends a name, plus the service id for streaming events, so that
        // order and duplicates can be checked.
        engine.addConnectionListener(new IMspConnectionListener() {
            public void connected(ConnectionEvent event) { events.add("connected"); }
            public void disconnected(DisconnectionEvent event) { events.add("disconnected"); }
            public void protocolError(ProtocolErrorEvent event) { events.add("protocolError"); }
        });
        engine.addRegistrationListener(new IRegistrationListener() {
            public void registrationStarted(RegistrationEvent event) { events.add("started"); }
            public void registrationSucceed(RegistrationEvent event) { events.add("registered"); }
            public void registrationNotAllowed(RegistrationEvent event) { events.add("notAllowed"); }
            public void registrationError(RegistrationErrorEvent event) { events.add("registrationError"); }
        });
        streaming.addServiceStreamingListener(new IServiceStreamingListener() {
            public void streamingOpened(ServiceStreamingOpenedEvent event) { events.add("opened " + event.getServiceId()); }
            public void streamingClosed(ServiceStreamingEvent event) { events.add("closed " + event.getServiceId()); }
            public void streamingAlreadyOpened(ServiceStreamingOpenedEvent event) { events.add("alreadyOpened " + event.getServiceId()); }
            public void streamingAlreadyClosed(ServiceStreamingEvent event) { events.add("alreadyClosed " + event.getServiceId()); }
            public void serviceAvailabilityChanged(ServiceAvailabilityChangeEvent event) { events.add("availability"); }
        });
    }

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void secondOpenOrCloseOfAServiceIsReportedAsAlready() throws Exception {
        engine.connect(url, new MspRegistrationParameters("10001", "com.example.app"));
        streaming.openStreamingService("7", null, 7);
        // The second open of service 7 is reported as alreadyOpened, and the second close as
        // alreadyClosed.
        streaming.openStreamingService("7", null, 7);
        streaming.closeStreamingService("7");
        streaming.closeStreamingService("7");
        // Connecting gives started, connected and registered, in that order, before any streaming
        // event.
        assertEquals(List.of("started", "connected", "registered", "opened 7", "alreadyOpened 7",
                "closed 7", "alreadyClosed 7"), events);
    }

    @Test
    public void engineRefusesAnAppWithoutPackageAndServicesBeforeRegistration() throws Exception {
        // An empty package name makes the engine answer notAllowed.
        engine.connect(url, new MspRegistrationParameters("10001", ""));
        assertEquals(List.of("started", "connected", "notAllowed"), events);
        try {
            streaming.openStreamingService("7", null, 7);
            fail();
        } catch (MspException e) {
            // The call fails with an MspException caused by an RpcRemoteException, whose code is
            // NOT_REGISTERED.
            assertEquals(MspEngineStandIn.NOT_REGISTERED, ((RpcRemoteException) e.getCause()).getCode());
        }
        // A second connect with the same server and registration is not sent again.
        events.clear();
        engine.connect(url, new MspRegistrationParameters("10001", "com.example.app"));
        engine.connect(url, new MspRegistrationParameters("10001", "com.example.app"));
        // Two identical connects give only one started, connected, registered sequence.
        assertEquals(List.of("started", "connected", "registered"), events);
    }

    @Test
    public void unreachableEngineIsAConnectionError() throws Exception {
        // Stopped before the connect, so nothing listens on the port.
        standIn.stop();
        try {
            engine.connect(url, new MspRegistrationParameters("10001", "com.example.app"));
            fail();
        } catch (MspException e) {
            // The cause must be an RpcCallException of type CONNECTION_ERROR, and no connected
            // event comes between started and disconnected.
            assertSame(ERpcCallErrorType.CONNECTION_ERROR, ((RpcCallException) e.getCause()).getErrorType());
        }
        assertEquals(List.of("started", "disconnected"), events);
    }

    /** Chunked replies on one kept-alive connection, a reply for another request, and an HTTP error page. */
    @Test
    public void replyFramingAndErrors() throws Exception {
        // One-element arrays let the anonymous handler see the reply and status the test changes
        // between calls.
        final String[] reply = new String[1];
        final int[] status = {200};
        final List<Object> connections = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Each remote address is a distinct client host and port, so one entry means every
                // call used the same TCP connection.
                if (!connections.contains(exchange.getRemoteAddress())) {
                    connections.add(exchange.getRemoteAddress());
                }
                exchange.getRequestBody().readAllBytes();
                // A length of 0 makes the JDK HttpServer send the body chunked, which gives the
                // chunked replies named above.
                exchange.sendResponseHeaders(status[0], 0);
                OutputStream out = exchange.getResponseBody();
                out.write(reply[0].getBytes("UTF-8"));
                out.close();
            }
        });
        server.start();
        try {
            RpcHttpJson client = new RpcHttpJson();
            client.setServer(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            // The id the next call will use; each reply must echo it. The second call gets id + 1.
            int id = RpcHttpJson.next_rid;
            reply[0] = "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":{\"a\":[1,2.5,\"x\"]}}";
            // A JSON object comes back as a Map, an array as Object[], and 2.5 as a double.
            assertEquals(2.5, ((Object[]) ((java.util.Map<?, ?>) client.call("m")).get("a"))[1]);
            reply[0] = "{\"jsonrpc\":\"2.0\",\"id\":" + (id + 1) + ",\"result\":true}";
            // The parameters are a long and a byte array.
            assertEquals(true, client.call("m", 1L, new byte[]{-1}));
            // The two calls share a single kept-alive connection.
            assertEquals(1, connections.size());

            reply[0] = "{\"jsonrpc\":\"2.0\",\"id\":999,\"result\":true}";
            // A reply whose id is 999, not the id of this call, is a PROTOCOL_ERROR.
            assertCallFails(client, ERpcCallErrorType.PROTOCOL_ERROR);
            status[0] = 500;
            reply[0] = "<html>Internal error</html>";
            // A 500 status with an HTML body is a CONNECTION_ERROR, not a parse of the page.
            assertCallFails(client, ERpcCallErrorType.CONNECTION_ERROR);
        } finally {
            server.stop(0);
        }
    }

    /** A notification that the engine answers with 204 and no body succeeds. */
    @Test
    public void notificationAnsweredWithNoContentSucceeds() throws Exception {
        rpc.setServer(url);
        // Passes only if notify does not throw on a reply with no body.
        rpc.notify("register");
    }

    /** A chunked body reads to -1 after its last chunk; closing one that is cut off mid-chunk returns. */
    @Test(timeout = 10000)
    public void chunkedBodyEndsAfterItsLastChunkOrWhereItIsCutOff() throws Exception {
        // The body is a 3-byte chunk "abc" followed by the 0-size last chunk; the first read
        // returns 3 bytes and the next returns -1.
        ChunkedInputStream body = new ChunkedInputStream(new EwHttpClient(), new ByteArrayInputStream("3\r\nabc\r\n0\r\n".getBytes("UTF-8")));
        byte[] buf = new byte[8];
        assertEquals(3, body.read(buf));
        assertEquals(-1, body.read(buf));
        // The chunk header declares 5 bytes but only 2 follow; the test's 10 s timeout catches a
        // close that would block.
        new ChunkedInputStream(new EwHttpClient(), new ByteArrayInputStream("5\r\nab".getBytes("UTF-8"))).close();
    }

    /** A server that drops a kept-alive connection after each reply: the next call is sent again on a new one. */
    @Test
    public void callAfterTheServerDroppedTheConnectionIsSentAgain() throws Exception {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Serves one request per connection. try-with-resources closes the socket
                    // after each reply, so a kept-alive client finds its connection dropped.
                    while (true) {
                        try (Socket socket = server.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                            int length = 0;
                            // Reads header lines up to the blank line. substring(15) skips the 15
                            // characters of "Content-Length:".
                            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                                if (line.startsWith("Content-Length:")) {
                                    length = Integer.parseInt(line.substring(15).trim());
                                }
                            }
                            char[] body = new char[length];
                            in.read(body);
                            String id = new JSONObject(new String(body)).get("id").toString();
                            // The reply echoes the request id as both id and result, so each call
                            // returns its own id.
                            byte[] reply = ("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + id + "}").getBytes("UTF-8");
                            OutputStream out = socket.getOutputStream();
                            // The reply has a Content-Length and no Connection header, so nothing
                            // tells the client that the socket will close.
                            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes("UTF-8"));
                            out.write(reply);
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        thread.start();
        try {
            RpcHttpJson client = new RpcHttpJson();
            client.setServer(new URL("http://127.0.0.1:" + server.getLocalPort() + "/ewmsp"));
            int id = RpcHttpJson.next_rid;
            assertEquals(id, client.call("m"));
            // The second call's first send hits the closed socket; it must be sent again on a new
            // connection and return id + 1.
            assertEquals(id + 1, client.call("m"));
        } finally {
            server.close();
        }
    }

    /**
     * Only an RpcCallException of the given type passes. An RpcRemoteException propagates and
     * fails the test, and a call that returns fails at fail().
     */
    private static void assertCallFails(RpcHttpJson client, ERpcCallErrorType type) throws RpcRemoteException {
        try {
            client.call("m");
            fail();
        } catch (RpcCallException e) {
            assertSame(type, e.getErrorType());
        }
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port, which is read and then released when the
        // socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
