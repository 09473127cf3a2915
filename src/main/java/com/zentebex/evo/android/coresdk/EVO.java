/*
 * Talks to the orchestrator over HTTP. Each public lookup starts a new thread, runs the blocking
 * request() on it and reports through the callback on that same thread. openConnection and
 * closeConnection are blocking package calls for other classes here. Every call goes through
 * request(), which joins the path to the configured base URL, adds Basic auth, and turns a non-200
 * status or an I/O failure into an AbstractEVOException subtype. The static application set by
 * init gates eMBMS both in the constructor and in getSpectatorConnection, so init must run before
 * an EVO is built for eMBMS to start.
 */
package com.zentebex.evo.android.coresdk;

import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentebex.evo.android.coresdk.embms.EmbmsClientManager;
import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.coresdk.error.EVOBackendException;
import com.zentebex.evo.android.coresdk.error.EVOConnectionException;
import com.zentebex.evo.android.coresdk.error.EVOParserException;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.coresdk.model.SpectatorStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Client of the orchestrator's spectator REST interface (below EVOConfiguration.url, HTTP Basic
 * auth):
 * GET rest/spectator/cameras?device=D (JSON list of SpectatorCamera),
 * GET rest/spectator/sdp?video=ID&videoPort=P[&audio=ID&audioPort=P] (SDP text),
 * POST rest/spectator/connection?stream=ID&port=P&device=D (connection id; the orchestrator sends
 * the stream's packets to port P of this host while it lasts) and
 * DELETE rest/spectator/connection/ID.
 * A status other than 200 becomes an EVOBackendException with that status.
 */
public class EVO {

    private static final String TAG = "EVO";
    /**
     * Used for both connecting and reading, so each phase can block about 10 s; a timeout is an
     * IOException and ends as EVOConnectionException.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Shared by all EVO instances and null until init runs.
     */
    static Application application;

    private final EVOConfiguration evoConfiguration;
    /**
     * With the default INFO, log() keeps ERROR and INFO messages and drops the DEBUG request
     * traces.
     */
    private LogLevel logLevel = LogLevel.INFO;

    /**
     * Keeps the application for the SDK's services and prepares the eMBMS service
     * (EmbmsClientManager).
     */
    public static void init(Application app) {
        application = app;
        EmbmsClientManager.init(app);
    }

    public EVO(EVOConfiguration evoConfiguration) {
        this.evoConfiguration = evoConfiguration;
        // binds the eMBMS middleware now, so that it is connected when a stream needs its TMGI
        if (evoConfiguration.isEnableEmbms() && application != null) {
            EmbmsClientManager.startEmbmsService();
        }
    }

    public EVOConfiguration getEvoConfiguration() {
        return evoConfiguration;
    }

    public void setEvoLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Any HTTP or JSON failure goes to onError followed by an early return, so onSuccess only ever
     * receives a parsed list.
     */
    public void getSpectatorCameraList(final GetSpectatorCameraListCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SpectatorCamera[] cameras;
                try {
                    String body = request("GET", "rest/spectator/cameras?device=" + encode(evoConfiguration.getDeviceId()));
                    try {
                        cameras = new ObjectMapper().readValue(body, SpectatorCamera[].class);
                    } catch (IOException e) {
                        // Jackson's IOException is wrapped so the callback sees only the SDK's
                        // exception types.
                        throw new EVOParserException("camera list: " + e.getMessage());
                    }
                } catch (AbstractEVOException e) {
                    log(LogLevel.ERROR, "camera list failed: " + e.getMessage());
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(Arrays.asList(cameras));
            }
        }).start();
    }

    public void getSpectatorSDP(GetSpectatorSdpCallback callback, SpectatorStream videoStream, int videoLocalPort) {
        // For example, stream id "cam 1" and port 5000 give
        // rest/spectator/sdp?video=cam+1&videoPort=5000, because URLEncoder turns a space into
        // "+".
        requestSdp(callback, "rest/spectator/sdp?video=" + encode(videoStream.getId()) + "&videoPort=" + videoLocalPort);
    }

    public void getSpectatorSDPAudioVideo(GetSpectatorSdpCallback callback, SpectatorStream audioStream, int audioLocalPort,
            SpectatorStream videoStream, int videoLocalPort) {
        requestSdp(callback, "rest/spectator/sdp?video=" + encode(videoStream.getId()) + "&videoPort=" + videoLocalPort
                + "&audio=" + encode(audioStream.getId()) + "&audioPort=" + audioLocalPort);
    }

    /**
     * The handle receives the stream by the first method this configuration allows and the camera
     * offers: eMBMS (once the eMBMS service is bound), Wi-Fi multicast, else unicast.
     */
    public ConnectionHandle getSpectatorConnection(SpectatorCamera camera, SpectatorStream stream) {
        // Unicast is the default, and the order of the checks gives eMBMS precedence over Wi-Fi
        // multicast when both are enabled and offered.
        ConnectionMethod method = ConnectionMethod.UNICAST;
        if (evoConfiguration.isEnableEmbms() && camera.getMulticastAddress() != null && application != null
                && EmbmsClientManager.isEmbmsAvailable()) {
            method = ConnectionMethod.EMBMS;
        } else if (evoConfiguration.isEnableWifiMulticast() && camera.getWifiMulticastAddress() != null) {
            method = ConnectionMethod.WIFI_MULTICAST;
        }
        return new ConnectionHandle(this, camera, stream, method);
    }

    private void requestSdp(final GetSpectatorSdpCallback callback, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sdp;
                try {
                    sdp = request("GET", path);
                } catch (AbstractEVOException e) {
                    log(LogLevel.ERROR, "sdp failed: " + e.getMessage());
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(sdp);
            }
        }).start();
    }

    /**
     * trim strips surrounding whitespace, such as a trailing newline, so the id can later be used
     * as a path segment in closeConnection.
     */
    String openConnection(SpectatorStream stream, int port) throws AbstractEVOException {
        return request("POST", "rest/spectator/connection?stream=" + encode(stream.getId()) + "&port=" + port
                + "&device=" + encode(evoConfiguration.getDeviceId())).trim();
    }

    void closeConnection(String connectionId) throws AbstractEVOException {
        // The id is URL-encoded as one path segment; the response body is ignored and only a
        // non-200 status matters.
        request("DELETE", "rest/spectator/connection/" + encode(connectionId));
    }

    /**
     * Blocks the calling thread for the whole exchange; Android throws
     * NetworkOnMainThreadException on the main thread, so callers run this on worker threads.
     */
    String request(String method, String path) throws AbstractEVOException {
        String base = evoConfiguration.getUrl();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base.endsWith("/") ? base + path : base + "/" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String credentials = evoConfiguration.getUsername() + ":" + evoConfiguration.getPassword();
            // The credentials are UTF-8 encoded, then Base64 encoded with NO_WRAP so the header
            // value stays on one line.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            int status = connection.getResponseCode();
            // Bodies of 4xx and 5xx responses come from the error stream; a null stream yields an
            // empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readAll(in);
            log(LogLevel.DEBUG, method + " " + path + " -> " + status);
            // Only 200 counts as success; a 204, for instance, also becomes an
            // EVOBackendException, mapped to CONNECTION_ERROR.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new EVOBackendException(status, body, responseStatus(status));
            }
            return body;
        } catch (IOException e) {
            throw new EVOConnectionException(method + " " + path + ": " + e.getMessage());
        } finally {
            // The finally block runs on every path, including thrown exceptions, so the connection
            // is always disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 503 is reported as TOO_MANY_USERS, and any unlisted status, such as 500 or 403, maps to
     * CONNECTION_ERROR.
     */
    static EVOBackendException.ResponseStatus responseStatus(int status) {
        switch (status) {
            case HttpURLConnection.HTTP_OK:
                return EVOBackendException.ResponseStatus.OK;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return EVOBackendException.ResponseStatus.UNAUTHORIZED;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                return EVOBackendException.ResponseStatus.TOO_MANY_USERS;
            case HttpURLConnection.HTTP_NOT_FOUND:
                return EVOBackendException.ResponseStatus.NOT_FOUND;
            default:
                return EVOBackendException.ResponseStatus.CONNECTION_ERROR;
        }
    }

    void log(LogLevel level, String message) {
        // The ordinals are NONE 0, ERROR 1, INFO 2 and DEBUG 3. At INFO, an ERROR message (1 <= 2)
        // prints and a DEBUG one (3) does not. ERROR goes out at Log.ERROR priority and everything
        // else at Log.DEBUG.
        if (level.ordinal() <= logLevel.ordinal()) {
            Log.println(level == LogLevel.ERROR ? Log.ERROR : Log.DEBUG, TAG, message);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into "null" instead of throwing. UTF-8 is
            // supported on every Java platform, so the checked exception is only rethrown
            // unchecked.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
