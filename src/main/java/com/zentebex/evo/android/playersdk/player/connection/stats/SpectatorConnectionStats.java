/*
 * Holds one snapshot of connection and playback statistics in plain mutable fields. Each value is
 * written through its setter and read back unchanged through its getter. Nothing validates,
 * derives or cross-checks values, so related counters such as packets received and lost stay
 * independent, and any ratio must be computed by the reader. A new instance reports zero for every
 * number and UNICAST as the connection method until setters run.
 */
package com.zentebex.evo.android.playersdk.player.connection.stats;

import com.zentebex.evo.android.coresdk.ConnectionMethod;

/**
 * The class is final, so it cannot be subclassed. Its fields are neither volatile nor
 * synchronized, so if one thread writes an instance and another reads it, the threads must
 * coordinate that themselves.
 */
public final class SpectatorConnectionStats {
    /**
     * Starts as UNICAST rather than null, so getConnectionMethod returns a non-null value until
     * setConnectionMethod replaces it.
     */
    private ConnectionMethod connectionMethod = ConnectionMethod.UNICAST;
    /**
     * The counters and timestamps all start at zero, so a reader cannot tell an unset value from a
     * real zero.
     */
    private long bitsPerSecond = 0;
    private long bytesReceived = 0;
    private long packetsReceived = 0;
    private long packetsLost = 0;
    private long connectionErrors = 0;
    /**
     * Zero here means either that no packet was recorded yet or that a timestamp of zero was set;
     * no separate flag marks which.
     */
    private long lastPacketReceivedTimestamp = 0;
    private long queueSizeMs = 0;
    /**
     * The three asyncStatisticBuf values are stored separately; nothing here keeps backwards plus
     * forwards within capacity.
     */
    private long asyncStatisticBufBackwards = 0;
    private long asyncStatisticBufCapacity = 0;
    private long asyncStatisticBufForwards = 0;
    private long audioCachedBytes = 0;
    private long videoCachedPackets = 0;
    private long videoCachedBytes = 0;
    private long videoCachedDuration = 0;
    /**
     * The two frame rates and the drop rate are float, unlike the long fields, so a rate such as
     * 29.97 keeps its fraction.
     */
    private float videoDecodeFramesPerSecond = 0;
    private float videoOutputFramesPerSecond = 0;
    private long currentPosition = 0;
    private long seekLoadDuration = 0;
    private float dropFrameRate = 0;

    public long getQueueSizeMs() {
        return queueSizeMs;
    }

    /**
     * There is no range check, so a negative value is stored and returned as given; the same holds
     * for every setter below.
     */
    public void setQueueSizeMs(long queueSizeMs) {
        this.queueSizeMs = queueSizeMs;
    }

    public long getAsyncStatisticBufBackwards() {
        return asyncStatisticBufBackwards;
    }

    public void setAsyncStatisticBufBackwards(long asyncStatisticBufBackwards) {
        this.asyncStatisticBufBackwards = asyncStatisticBufBackwards;
    }

    public long getAsyncStatisticBufCapacity() {
        return asyncStatisticBufCapacity;
    }

    public void setAsyncStatisticBufCapacity(long asyncStatisticBufCapacity) {
        this.asyncStatisticBufCapacity = asyncStatisticBufCapacity;
    }

    public long getAsyncStatisticBufForwards() {
        return asyncStatisticBufForwards;
    }

    public void setAsyncStatisticBufForwards(long asyncStatisticBufForwards) {
        this.asyncStatisticBufForwards = asyncStatisticBufForwards;
    }

    public long getAudioCachedBytes() {
        return audioCachedBytes;
    }

    public void setAudioCachedBytes(long audioCachedBytes) {
        this.audioCachedBytes = audioCachedBytes;
    }

    public long getVideoCachedPackets() {
        return videoCachedPackets;
    }

    public void setVideoCachedPackets(long videoCachedPackets) {
        this.videoCachedPackets = videoCachedPackets;
    }

    public long getVideoCachedBytes() {
        return videoCachedBytes;
    }

    public void setVideoCachedBytes(long videoCachedBytes) {
        this.videoCachedBytes = videoCachedBytes;
    }

    public long getVideoCachedDuration() {
        return videoCachedDuration;
    }

    public void setVideoCachedDuration(long videoCachedDuration) {
        this.videoCachedDuration = videoCachedDuration;
    }

    public float getVideoDecodeFramesPerSecond() {
        return videoDecodeFramesPerSecond;
    }

    public void setVideoDecodeFramesPerSecond(float videoDecodeFramesPerSecond) {
        this.videoDecodeFramesPerSecond = videoDecodeFramesPerSecond;
    }

    public float getVideoOutputFramesPerSecond() {
        return videoOutputFramesPerSecond;
    }

    public void setVideoOutputFramesPerSecond(float videoOutputFramesPerSecond) {
        this.videoOutputFramesPerSecond = videoOutputFramesPerSecond;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public long getSeekLoadDuration() {
        return seekLoadDuration;
    }

    public void setSeekLoadDuration(long seekLoadDuration) {
        this.seekLoadDuration = seekLoadDuration;
    }

    public float getDropFrameRate() {
        return dropFrameRate;
    }

    public void setDropFrameRate(float dropFrameRate) {
        this.dropFrameRate = dropFrameRate;
    }

    public long getBitsPerSecond() {
        return bitsPerSecond;
    }

    public void setBitsPerSecond(long bitsPerSecond) {
        this.bitsPerSecond = bitsPerSecond;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    /**
     * Setting packets received does not touch packets lost or bytes received; callers update each
     * counter themselves.
     */
    public void setPacketsReceived(long packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(long packetsLost) {
        this.packetsLost = packetsLost;
    }

    public long getConnectionErrors() {
        return connectionErrors;
    }

    public void setConnectionErrors(long connectionErrors) {
        this.connectionErrors = connectionErrors;
    }

    public long getLastPacketReceivedTimestamp() {
        return lastPacketReceivedTimestamp;
    }

    public void setLastPacketReceivedTimestamp(long lastPacketReceivedTimestamp) {
        this.lastPacketReceivedTimestamp = lastPacketReceivedTimestamp;
    }

    public ConnectionMethod getConnectionMethod() {
        return connectionMethod;
    }

    /**
     * Stores the argument as given, with no null check, so passing null replaces the UNICAST
     * default and getConnectionMethod then returns null.
     */
    public void setConnectionMethod(ConnectionMethod connectionMethod) {
        this.connectionMethod = connectionMethod;
    }
}
