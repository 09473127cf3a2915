/*
 * Receives UDP datagrams of one stream on a worker thread that connect starts and disconnect
 * stops, over unicast, Wi-Fi multicast or eMBMS. Each round of receiveLoop opens a socket,
 * announces the port to evo for unicast or activates the camera's TMGI for eMBMS, then feeds
 * packets to the listeners until an error, timeout or disconnect; the finally block undoes each
 * step taken. The statistics and the socket are guarded by the handle's monitor, and the settings
 * read by the worker are volatile. With automatic reconnect on, the loop sleeps the configured
 * delay and starts another round.
 */
package com.zentebex.evo.android.coresdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zentebex.evo.android.coresdk.embms.EmbmsClientManager;
import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.coresdk.error.EVOConnectionException;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.coresdk.model.SpectatorStream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives one spectator stream on a worker thread, counts its statistics and hands each packet
 * and each state change (connecting, connected, error, disconnected) to the listeners. With
 * automatic reconnect on, a lost or timed-out stream is connected again after the delay.
 */
public class ConnectionHandle {

    private final EVO evo;
    private final SpectatorCamera camera;
    private final SpectatorStream stream;
    private final ConnectionMethod connectionMethod;
    /**
     * Copy-on-write lets the worker iterate while other threads add or clear listeners; a listener
     * added mid-round receives that round's later callbacks.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final ConnectionStats stats = new ConnectionStats();
    /**
     * Read by the worker after each round, so a change takes effect at the next disconnection.
     */
    private volatile boolean automaticReconnect;
    /**
     * Read when each round starts; a change applies from the next round on.
     */
    private volatile int receiveTimeoutSeconds;
    private volatile int automaticReconnectDelaySeconds;
    /**
     * Set by connect and cleared by disconnect or when the loop ends; the worker checks it before
     * each round and each packet.
     */
    private volatile boolean running;
    private Thread worker;
    /**
     * Socket of the current round, shared with disconnect so that closing it makes a blocked
     * receive throw.
     */
    private DatagramSocket socket;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Start in ms of the current measuring window for bitsPerSecond; 0 means no window has started
     * yet.
     */
    private long windowStart;
    /**
     * Bytes received since windowStart.
     */
    private long windowBytes;

    ConnectionHandle(EVO evo, SpectatorCamera camera, SpectatorStream stream, ConnectionMethod connectionMethod) {
        this.evo = evo;
        this.camera = camera;
        this.stream = stream;
        this.connectionMethod = connectionMethod;
    }

    public void addConnectionListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeAllConnectionListeners() {
        listeners.clear();
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    /**
     * Seconds without a packet after which the connection counts as lost; 0 waits for ever.
     */
    public void setReceiveTimeout(int seconds) {
        this.receiveTimeoutSeconds = seconds;
    }

    public void setAutomaticReconnectDelay(int seconds) {
        this.automaticReconnectDelaySeconds = seconds;
    }

    public ConnectionMethod getConnectionMethod() {
        return connectionMethod;
    }

    /**
     * Built while holding the handle's lock, which count and reportError also hold, so the
     * counters are never read mid-update.
     */
    public synchronized ConnectionStats getConnectionStats() {
        return new ConnectionStats(stats);
    }

    public synchronized void connect() {
        // A second connect while the loop runs does nothing.
        if (running) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, "ConnectionHandle-" + stream.getId());
        worker.start();
    }

    public void disconnect() {
        Thread thread;
        synchronized (this) {
            // Clearing running stops the loop after the current round. Closing the socket makes a
            // blocked receive throw, and the interrupt below ends a reconnect sleep.
            running = false;
            thread = worker;
            if (socket != null) {
                socket.close();
            }
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void receiveLoop() {
        // Listeners see onConnecting at the start of every round, reconnects included.
        while (running) {
            for (ConnectionListener listener : listeners) {
                listener.onConnecting();
            }
            String connectionId = null;
            boolean tmgiActive = false;
            try {
                DatagramSocket receiveSocket = openSocket();
                if (connectionMethod == ConnectionMethod.UNICAST) {
                    // evo.openConnection gets the local port of the fresh socket; the returned id
                    // is kept so that finally closes that connection.
                    connectionId = evo.openConnection(stream, receiveSocket.getLocalPort());
                } else if (connectionMethod == ConnectionMethod.EMBMS) {
                    // tmgiActive is set before the check, so finally deactivates only a TMGI that
                    // was actually activated.
                    tmgiActive = EmbmsClientManager.activateTMGI(camera.getTmgi());
                    if (!tmgiActive) {
                        throw new EVOConnectionException("TMGI " + camera.getTmgi() + " not activated");
                    }
                }
                // Seconds to ms for the socket timeout; 0 blocks with no limit, and 5 gives 5000
                // ms.
                receiveSocket.setSoTimeout(receiveTimeoutSeconds * 1000);
                for (ConnectionListener listener : listeners) {
                    listener.onConnected();
                }
                receive(receiveSocket);
            } catch (SocketTimeoutException e) {
                reportError(new EVOConnectionException("no packet for " + receiveTimeoutSeconds + " s"));
            } catch (IOException e) {
                // After disconnect, the closed socket throws here; the running check keeps that
                // expected failure from being reported as an error.
                if (running) {
                    reportError(new EVOConnectionException(e.getMessage()));
                }
            } catch (AbstractEVOException e) {
                reportError(e);
            } finally {
                // Runs whatever the failure, so each round ends with no socket, multicast lock,
                // TMGI or open connection left behind.
                closeSocket();
                if (tmgiActive) {
                    EmbmsClientManager.deactivateTMGI(camera.getTmgi());
                }
                if (connectionId != null) {
                    try {
                        evo.closeConnection(connectionId);
                    } catch (AbstractEVOException e) {
                        evo.log(LogLevel.ERROR, "closing connection " + connectionId + ": " + e.getMessage());
                    }
                }
            }
            // onDisconnected follows every round, including rounds that failed before onConnected.
            for (ConnectionListener listener : listeners) {
                listener.onDisconnected();
            }
            if (!automaticReconnect) {
                break;
            }
            try {
                // Delay in ms computed as a long; 0 retries at once. An interrupt from disconnect
                // ends the sleep and the loop.
                Thread.sleep(automaticReconnectDelaySeconds * 1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Cleared here as well, so connect can start a new worker after the loop ends on its own.
        running = false;
    }

    /**
     * The receive source of the connection method. Unicast binds any free port and names it to
     * the orchestrator; Wi-Fi multicast joins the camera's wifiMulticastAddress on the stream's
     * wifiPort (holding Wi-Fi's multicast lock), eMBMS the camera's multicastAddress on the
     * stream's embmsPort.
     */
    private synchronized DatagramSocket openSocket() throws IOException {
        // Synchronized with disconnect: once disconnect has run, no socket is opened that it could
        // not close.
        if (!running) {
            throw new IOException("disconnected");
        }
        if (connectionMethod == ConnectionMethod.WIFI_MULTICAST) {
            // Without an application, no lock is taken and the group is joined anyway.
            if (EVO.application != null) {
                multicastLock = ((WifiManager) EVO.application.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).createMulticastLock("EVO");
                // Not reference-counted, so the single release in closeSocket frees it whatever
                // the number of acquires.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
            socket = joinGroup(camera.getWifiMulticastAddress(), stream.getWifiPort());
        } else if (connectionMethod == ConnectionMethod.EMBMS) {
            socket = joinGroup(camera.getMulticastAddress(), stream.getEmbmsPort());
        } else {
            // Any free local port; the loop passes its number to evo.openConnection.
            socket = new DatagramSocket();
        }
        return socket;
    }

    /**
     * Bound to the group itself, so that only its datagrams arrive, and joined on each interface
     * that is up (Wi-Fi or the eMBMS interface on a device, loopback on this machine).
     */
    private static MulticastSocket joinGroup(String address, int port) throws IOException {
        InetSocketAddress group = new InetSocketAddress(InetAddress.getByName(address), port);
        MulticastSocket multicastSocket = new MulticastSocket(group);
        boolean joined = false;
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // An interface that fails to join is skipped; one successful join is enough.
            try {
                if (networkInterface.isUp()) {
                    multicastSocket.joinGroup(group, networkInterface);
                    joined = true;
                }
            } catch (IOException e) {
                // an interface without multicast
            }
        }
        // The socket is closed here because the caller never receives it.
        if (!joined) {
            multicastSocket.close();
            throw new IOException("cannot join " + group);
        }
        return multicastSocket;
    }

    /**
     * Called from the loop's finally; it also clears the lock, so a later unicast round releases
     * nothing.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    private void receive(DatagramSocket receiveSocket) throws IOException {
        // The buffer is big enough for any UDP payload and is reused for every packet, so a
        // listener must copy any bytes it keeps past its callback.
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            // Reset on each pass, since receive shrinks the length to the size of the last
            // datagram.
            packet.setLength(buffer.length);
            receiveSocket.receive(packet);
            // Counted before the listeners run, so statistics include a packet even if a listener
            // throws.
            count(packet.getLength());
            for (ConnectionListener listener : listeners) {
                listener.onPacketReceived(buffer, 0, packet.getLength());
            }
        }
    }

    private synchronized void count(int length) {
        long now = System.currentTimeMillis();
        stats.packetsReceived++;
        stats.bytesReceived += length;
        stats.lastPacketReceivedTimestamp = now;
        // The first packet after a start or an error opens a new window.
        if (windowStart == 0) {
            windowStart = now;
        }
        windowBytes += length;
        // Once a window spans at least a second, rate = bytes * 8 * 1000 / ms; 250000 bytes over
        // 1000 ms gives 2000000 bit/s. The next window then starts at this packet with 0 bytes.
        if (now - windowStart >= 1000) {
            stats.bitsPerSecond = windowBytes * 8 * 1000 / (now - windowStart);
            windowStart = now;
            windowBytes = 0;
        }
    }

    private void reportError(AbstractEVOException e) {
        synchronized (this) {
            stats.connectionErrors++;
            // Resetting the window makes the rate start over from the first packet after the
            // error.
            stats.bitsPerSecond = 0;
            windowStart = 0;
            windowBytes = 0;
        }
        evo.log(LogLevel.ERROR, "stream " + stream.getId() + " of " + camera.getName() + ": " + e.getMessage());
        // Listeners are told after the error is logged, with the same exception.
        for (ConnectionListener listener : listeners) {
            listener.onError(e);
        }
    }
}
