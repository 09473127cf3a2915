/*
 * Hands out pairs of consecutive UDP ports, an even port and the one after it, as RTP and RTCP
 * sockets. A shared map guarded by the class lock records when each port was last reserved.
 * getNextFreePort skips ports reserved within PORT_BLOCK_TIME and probes the rest by binding a
 * throwaway socket. getSocketPairOnNextFreePort then binds the real sockets and retries with a new
 * pair when a bind fails.
 */
package com.zentebex.evo.android.playersdk.player.util;

import android.annotation.SuppressLint;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class PortUtil {

    private static final String LOG_TAG = "PortUtil";

    private static final int LOWEST_PORT = 15180;
    private static final int HIGHEST_PORT = 50000;
    private static final int PORT_BLOCK_TIME = 10000;

    /**
     * Start offsets fall in 15180..45179 before rounding to even.
     */
    private static final int NUM_PORTS = 30000;
    private static final Random random = new Random();
    /**
     * Entries are only ever added or overwritten, never removed, and every access holds the
     * PortUtil.class lock.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Long> portLastUsage = new HashMap<>();

    private PortUtil() {
        // to prevent instantiation
    }

    /**
     * Timestamps the ports so getNextFreePort treats them as taken for the next PORT_BLOCK_TIME
     * milliseconds.
     */
    public static void blockPorts(int... ports) {
        long now = System.currentTimeMillis();
        synchronized (PortUtil.class) {
            for (int port : ports) {
                portLastUsage.put(port, now);
            }
        }
    }

    public static int getNextFreePort(boolean randomize) {
        synchronized (PortUtil.class) {
            // finds even-numbered, block time free port
            int nextPort = LOWEST_PORT + random.nextInt(NUM_PORTS);
            // An odd start such as 20001 becomes 20002, so the loop tries 20002/20003, then
            // 20004/20005.
            if (nextPort % 2 != 0) {
                nextPort++;
            }
            for (int port = nextPort; port < HIGHEST_PORT; port = port + 2) {
                long now = System.currentTimeMillis();
                Long end1 = portLastUsage.get(port);
                Long end2 = portLastUsage.get(port + 1);
                // The cheap map check runs before the socket probes, and both ports are reserved
                // before the lock is released so concurrent callers cannot get the same pair.
                if (((end1 == null) || ((now - end1) >= PORT_BLOCK_TIME)) &&
                        ((end2 == null) || ((now - end2) >= PORT_BLOCK_TIME)) &&
                        available(port) &&
                        available(port + 1)) {
                    portLastUsage.put(port, now);
                    portLastUsage.put(port + 1, now);
                    nextPort = port;
                    return nextPort;
                }
            }
            // Only ports above the random start are searched, and none of them qualified.
            nextPort = -1;

            return nextPort;
        }
    }

    /**
     * A bind failure means the port is in use; the 25 ms pause follows only a successful probe.
     */
    private static boolean available(int port) {
        try {
            new DatagramSocket(port).close();
            Thread.sleep(25);
        } catch (SocketException e1) {
            return false;
        } catch (InterruptedException e) {
            // do nothing
        }
        return true;
    }

    /**
     * Find an even-numbered free port to use, and immediately get sockets on it and the next port.
     *
     * @param randomize - unused, the starting point in the port range is always random
     * @return socket pair on even-numbered free port and the port after it
     */
    public static SocketPair getSocketPairOnNextFreePort(boolean randomize) {
        DatagramSocket rtpSocket = null;
        DatagramSocket rtcpSocket = null;
        // keep trying to get a socket until we get one
        while (true) {
            // Another process can take the port between the probe and this bind, hence the retry
            // loop.
            int port = PortUtil.getNextFreePort(randomize);
            try {
                rtpSocket = new DatagramSocket(port);
            } catch (SocketException e) {
                closeSocket(rtpSocket);
                continue;
            }
            try {
                rtcpSocket = new DatagramSocket(port + 1);
            } catch (SocketException e) {
                closeSocket(rtpSocket);
                closeSocket(rtcpSocket);
                continue;
            }
            break;
        }
        return new SocketPair(rtpSocket, rtcpSocket);
    }

    private static void closeSocket(DatagramSocket socket) {
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Callers own both sockets and must close them.
     */
    public static class SocketPair {
        private DatagramSocket rtpSocket;
        private DatagramSocket rtcpSocket;

        SocketPair(DatagramSocket rtpSocket, DatagramSocket rtcpSocket) {
            this.rtpSocket = rtpSocket;
            this.rtcpSocket = rtcpSocket;
        }

        public DatagramSocket getRtpSocket() {
            return rtpSocket;
        }

        public void setRtpSocket(DatagramSocket rtpSocket) {
            this.rtpSocket = rtpSocket;
        }

        public DatagramSocket getRtcpSocket() {
            return rtcpSocket;
        }

        public void setRtcpSocket(DatagramSocket datagramSocket) {
            this.rtcpSocket = datagramSocket;
        }
    }
}
