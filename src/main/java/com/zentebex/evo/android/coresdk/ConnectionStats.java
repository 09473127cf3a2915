/*
 * Holds one handle's counters as plain longs in package-private fields, so code in this package
 * updates them while outside callers only read them through the getters. The copy constructor
 * makes an independent snapshot.
 */
package com.zentebex.evo.android.coresdk;

/**
 * Counters of one ConnectionHandle. bitsPerSecond is measured over the last full second of
 * received packets.
 */
public class ConnectionStats {

    long bitsPerSecond;
    long bytesReceived;
    long packetsReceived;
    long packetsLost;
    long connectionErrors;
    long lastPacketReceivedTimestamp;

    public ConnectionStats() {
    }

    /**
     * Copies every counter field by field; since all are primitives, the snapshot stays fixed
     * while other keeps changing.
     */
    ConnectionStats(ConnectionStats other) {
        bitsPerSecond = other.bitsPerSecond;
        bytesReceived = other.bytesReceived;
        packetsReceived = other.packetsReceived;
        packetsLost = other.packetsLost;
        connectionErrors = other.connectionErrors;
        lastPacketReceivedTimestamp = other.lastPacketReceivedTimestamp;
    }

    public long getBitsPerSecond() {
        return bitsPerSecond;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public long getConnectionErrors() {
        return connectionErrors;
    }

    public long getLastPacketReceivedTimestamp() {
        return lastPacketReceivedTimestamp;
    }
}
