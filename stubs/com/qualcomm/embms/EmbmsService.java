// Stand-in for the Qualcomm eMBMS middleware service (package com.qualcomm.embms, a device service): answers IEmbmsService and relays an active TMGI's streams to its multicast group.
package com.qualcomm.embms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The modem side of eMBMS on this machine. The broadcast network is the orchestrator: activating a
 * TMGI looks up the camera with that TMGI (GET rest/spectator/cameras), asks the orchestrator for
 * each of its streams that has an eMBMS port (POST rest/spectator/connection) and sends the
 * packets on to the camera's multicastAddress and the stream's embmsPort on the loopback
 * interface while the TMGI is active and there is coverage. Answers come through the registered
 * callbacks, on the caller's thread. Status 0 is success.
 */
public class EmbmsService extends Service {
    private static final String TAG = "EmbmsServiceStandIn";
    public static final String VERSION = "stand-in 1.0";
    private static final float SNR_IN_COVERAGE = 12.0f;
    private static final float EXCESS_SNR_IN_COVERAGE = 3.0f;

    private static String orchestratorUrl;
    private static String orchestratorUser;
    private static String orchestratorPassword;

    private final List<IEmbmsServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<Long, List<Closeable>> activeTmgis = new LinkedHashMap<>();
    private volatile boolean enabled;
    private volatile boolean coverage = true;

    /** Where the broadcast streams come from (the orchestrator's base URL and its credentials). */
    public static void setOrchestrator(String url, String user, String password) {
        orchestratorUrl = url;
        orchestratorUser = user;
        orchestratorPassword = password;
    }

    private final IEmbmsService.Stub binder = new IEmbmsService.Stub() {
        @Override
        public String getVersion(int traceId) {
            // The version is always this fixed string, not the version of the eMBMS middleware
            // installed on a device.
            return VERSION;
        }

        @Override
        public int registerCallback(int traceId, IEmbmsServiceCallback cb) {
            callbacks.add(cb);
            return 0;
        }

        @Override
        public int deregisterCallback(int traceId, IEmbmsServiceCallback cb) {
            return callbacks.remove(cb) ? 0 : -1;
        }

        @Override
        public int enable(int traceId) throws RemoteException {
            enabled = true;
            for (IEmbmsServiceCallback cb : callbacks) {
                cb.enableResponse(traceId, 0, loopback().getName(), loopback().getIndex());
                cb.broadcastCoverageNotification(traceId, coverage ? 0 : 1);
            }
            return 0;
        }

        @Override
        public int disable(int traceId) throws RemoteException {
            enabled = false;
            for (Long tmgi : activeList()) {
                stopRelay(tmgi);
            }
            for (IEmbmsServiceCallback cb : callbacks) {
                cb.disableResponse(traceId, 0);
            }
            return 0;
        }

        @Override
        public int getCoverageState(int traceId) throws RemoteException {
            for (IEmbmsServiceCallback cb : callbacks) {
                cb.broadcastCoverageNotification(traceId, coverage ? 0 : 1);
            }
            return coverage ? 0 : 1;
        }

        @Override
        public int getSignalStrength(int traceId) throws RemoteException {
            List<Long> active = activeList();
            for (IEmbmsServiceCallback cb : callbacks) {
                // The SNR and excess SNR values are fixed and follow only the coverage flag,
                // whereas a real modem reports measured values.
                cb.signalStrengthResponse(traceId, 0, new int[]{1},
                        new float[]{coverage ? SNR_IN_COVERAGE : 0f},
                        new float[]{coverage ? EXCESS_SNR_IN_COVERAGE : 0f},
                        new int[]{active.size()}, toBytes(active));
            }
            return 0;
        }

        // Priority, saiList and earfcnList are ignored in this stub, so only the TMGI and the
        // orchestrator's camera list decide the result.
        @Override
        public int activateTMGI(int traceId, byte[] tmgi, int priority, int[] saiList, int[] earfcnList) throws RemoteException {
            int status = activate(toLong(tmgi));
            for (IEmbmsServiceCallback cb : callbacks) {
                cb.activateTMGIResponse(traceId, status, tmgi);
            }
            notifyActiveList(traceId);
            return status == 0 ? 0 : -1;
        }

        @Override
        public int deactivateTMGI(int traceId, byte[] tmgi) throws RemoteException {
            int status = stopRelay(toLong(tmgi)) ? 0 : 1;
            for (IEmbmsServiceCallback cb : callbacks) {
                cb.deactivateTMGIResponse(traceId, status, tmgi);
            }
            notifyActiveList(traceId);
            return 0;
        }

        @Override
        public int actDeactTMGI(int traceId, byte[] actTmgi, int priority, int[] saiList, int[] earfcnList, byte[] deactTmgi) throws RemoteException {
            int deactStatus = stopRelay(toLong(deactTmgi)) ? 0 : 1;
            int actStatus = activate(toLong(actTmgi));
            for (IEmbmsServiceCallback cb : callbacks) {
                cb.actDeactTMGIResponse(traceId, actStatus, actTmgi, deactStatus, deactTmgi);
            }
            notifyActiveList(traceId);
            return actStatus == 0 ? 0 : -1;
        }

        @Override
        public int deliverLogPacket(int traceId, int logType, byte[] data) {
            // Log packets are only written to the Android log and then dropped, so nothing reaches
            // a modem.
            Log.d(TAG, "log packet " + logType + ": " + data.length + " bytes");
            return 0;
        }

        @Override
        public int getActiveTMGIList(int traceId) throws RemoteException {
            notifyActiveList(traceId);
            return 0;
        }

        @Override
        public int getActiveLogPacketIDs(int traceId, int[] supportedLogPacketIdList) throws RemoteException {
            for (IEmbmsServiceCallback cb : callbacks) {
                // The reply is always an empty list, whatever IDs the caller supports, so no log
                // packet type is ever reported as active.
                cb.activeLogPacketIDsResponse(traceId, new int[0]);
            }
            return 0;
        }

        @Override
        public int getAvailableTMGIList(int traceId) throws RemoteException {
            List<Long> available = new ArrayList<>();
            try {
                JSONArray cameras = new JSONArray(orchestrator("GET", "rest/spectator/cameras"));
                for (int i = 0; i < cameras.length(); i++) {
                    available.add(cameras.getJSONObject(i).getLong("tmgi"));
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "camera list: " + e);
            }
            for (IEmbmsServiceCallback cb : callbacks) {
                cb.availableTMGIListNotification(traceId, toBytes(available));
            }
            return 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (Long tmgi : activeList()) {
            stopRelay(tmgi);
        }
        super.onDestroy();
    }

    /** Entering or leaving broadcast coverage; out of coverage no packet of an active TMGI arrives. */
    public void setCoverage(boolean inCoverage) throws RemoteException {
        coverage = inCoverage;
        for (IEmbmsServiceCallback cb : callbacks) {
            cb.broadcastCoverageNotification(-1, inCoverage ? 0 : 1);
        }
    }

    public synchronized List<Long> activeList() {
        return new ArrayList<>(activeTmgis.keySet());
    }

    /** 0 when the TMGI is active (or already was), 1 when refused: not enabled, no coverage or unknown TMGI. */
    private synchronized int activate(long tmgi) {
        if (!enabled || !coverage) {
            return 1;
        }
        if (activeTmgis.containsKey(tmgi)) {
            return 0;
        }
        List<Closeable> relays = new ArrayList<>();
        try {
            JSONArray cameras = new JSONArray(orchestrator("GET", "rest/spectator/cameras"));
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject camera = cameras.getJSONObject(i);
                if (camera.optLong("tmgi") == tmgi) {
                    InetAddress group = InetAddress.getByName(camera.getString("multicastAddress"));
                    for (String list : new String[]{"encoderStreams", "audioStreams", "bufferStreams", "dataStreams"}) {
                        JSONArray streams = camera.optJSONArray(list);
                        for (int j = 0; streams != null && j < streams.length(); j++) {
                            JSONObject stream = streams.getJSONObject(j);
                            if (stream.optInt("embmsPort") > 0) {
                                relays.add(relay(stream.getString("id"), new InetSocketAddress(group, stream.getInt("embmsPort"))));
                            }
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "activating TMGI " + tmgi + ": " + e);
            close(relays);
            return 1;
        }
        if (relays.isEmpty()) {
            return 1;
        }
        activeTmgis.put(tmgi, relays);
        return 0;
    }

    private synchronized boolean stopRelay(long tmgi) {
        List<Closeable> relays = activeTmgis.remove(tmgi);
        close(relays);
        return relays != null;
    }

    /** Receives one stream from the orchestrator and sends each packet to the group. */
    private Closeable relay(String streamId, final InetSocketAddress group) throws IOException {
        final DatagramSocket in = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final MulticastSocket out = new MulticastSocket();
        out.setNetworkInterface(loopback());
        final String connectionId;
        try {
            connectionId = orchestrator("POST", "rest/spectator/connection?stream=" + streamId
                    + "&port=" + in.getLocalPort() + "&device=embms").trim();
        } catch (IOException e) {
            in.close();
            out.close();
            throw e;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    while (true) {
                        packet.setLength(buffer.length);
                        in.receive(packet);
                        if (coverage) {
                            out.send(new DatagramPacket(buffer, packet.getLength(), group));
                        }
                    }
                } catch (IOException e) {
                    out.close();
                }
            }
        }, "EmbmsRelay-" + streamId);
        thread.setDaemon(true);
        thread.start();
        return new Closeable() {
            @Override
            public void close() {
                in.close();
                try {
                    orchestrator("DELETE", "rest/spectator/connection/" + connectionId);
                } catch (IOException e) {
                    Log.e(TAG, "closing connection " + connectionId + ": " + e);
                }
            }
        };
    }

    private void notifyActiveList(int traceId) throws RemoteException {
        byte[] list = toBytes(activeList());
        for (IEmbmsServiceCallback cb : callbacks) {
            cb.activeTMGIListNotification(traceId, list);
        }
    }

    private static String orchestrator(String method, String path) throws IOException {
        if (orchestratorUrl == null) {
            throw new IOException("no orchestrator set");
        }
        String base = orchestratorUrl.endsWith("/") ? orchestratorUrl : orchestratorUrl + "/";
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method);
            String credentials = orchestratorUser + ":" + orchestratorPassword;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + path + ": HTTP " + connection.getResponseCode());
            }
            InputStream body = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = body.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static NetworkInterface loopback() {
        try {
            return NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(List<Closeable> relays) {
        for (int i = 0; relays != null && i < relays.size(); i++) {
            try {
                relays.get(i).close();
            } catch (IOException ignored) {
            }
        }
    }

    private static long toLong(byte[] tmgi) {
        long value = 0;
        for (byte b : tmgi) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    private static byte[] toBytes(List<Long> tmgis) {
        byte[] bytes = new byte[tmgis.size() * 6];
        for (int i = 0; i < tmgis.size(); i++) {
            for (int j = 0; j < 6; j++) {
                bytes[i * 6 + j] = (byte) (tmgis.get(i) >>> (40 - 8 * j));
            }
        }
        return bytes;
    }
}
