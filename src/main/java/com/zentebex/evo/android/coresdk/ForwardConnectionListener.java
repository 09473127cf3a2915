/*
 * Resends each received datagram unchanged over a UDP socket to the loopback port and ignores or
 * only logs the other events. The socket is opened on the first packet and closed on disconnect,
 * and synchronized methods keep those two from racing.
 */
package com.zentebex.evo.android.coresdk;

import android.util.Log;

import com.zentebex.evo.android.coresdk.error.AbstractEVOException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Relays every packet of a handle to 127.0.0.1:localPort, where the player receives the stream
 * its SDP file describes. remotePort is the port the orchestrator's SDP gave for the stream.
 */
public class ForwardConnectionListener implements ConnectionListener {

    private static final String TAG = ForwardConnectionListener.class.getSimpleName();
    private final int localPort;
    private final int remotePort;
    /**
     * Null until the first packet and again after onDisconnected, so a later packet opens a fresh
     * socket.
     */
    private DatagramSocket socket;

    public ForwardConnectionListener(int localPort, int remotePort) {
        this.localPort = localPort;
        this.remotePort = remotePort;
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public synchronized void onConnected() {
        Log.d(TAG, "forwarding stream port " + remotePort + " to 127.0.0.1:" + localPort);
    }

    @Override
    public synchronized void onDisconnected() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public void onError(AbstractEVOException exception) {
    }

    @Override
    public synchronized void onPacketReceived(byte[] data, int offset, int length) {
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            // The send completes before this method returns, which matters because the handle
            // reuses the buffer once the call is over.
            socket.send(new DatagramPacket(data, offset, length, InetAddress.getLoopbackAddress(), localPort));
        } catch (IOException e) {
            // A failed send drops only that packet; the socket is kept for the next one.
            Log.w(TAG, "could not forward to port " + localPort + ": " + e.getMessage());
        }
    }
}
