/*
 * Manages the video stream and the optional audio stream of one spectator camera through the EVO
 * SDK. connect reserves local ports and asks EVO for a session description, passing this instance
 * and those ports to a GetSdpCallback. connectVideoStream and connectAudioStream each open a
 * ConnectionHandle for their stream, attach listeners and start an error observer. Reconnect,
 * timeout and delay settings are kept in fields, so they apply both to live handles and to handles
 * created later. Once invalidate is called, no further connecting happens, and
 * getCurrentSpectatorConnectionStats merges handle statistics with IjkMediaPlayer buffer figures.
 */
package com.zentebex.evo.android.playersdk.player.connection;

import android.util.Log;

import com.zentebex.evo.android.coresdk.ConnectionHandle;
import com.zentebex.evo.android.coresdk.ConnectionListener;
import com.zentebex.evo.android.coresdk.ConnectionMethod;
import com.zentebex.evo.android.coresdk.ConnectionStats;
import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.ForwardConnectionListener;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.coresdk.model.SpectatorStream;
import com.zentebex.evo.android.playersdk.player.connection.stats.SpectatorConnectionStats;
import com.zentebex.evo.android.playersdk.player.observer.AudioConnectionErrorObserver;
import com.zentebex.evo.android.playersdk.player.observer.ConnectionErrorObserver;
import com.zentebex.evo.android.playersdk.player.observer.VideoConnectionErrorObserver;
import com.zentebex.evo.android.playersdk.player.util.PortUtil;
import com.zentebex.evo.android.playersdk.player.util.StatsUtil;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class SpectatorConnection implements ISpectatorConnection {

    private final EVO evo;
    private final SpectatorCamera spectatorCamera;
    private final SpectatorStream spectatorVideoStream;
    private final SpectatorStream spectatorAudioStream;
    /**
     * Receives every event from this connection, its listeners, its observers and its SDP
     * callback, and supplies the media player used for stats.
     */
    private SpectatorConnectionConsumer spectatorConnectionConsumer;
    /**
     * Replaced on each connect call that has a video stream, so only the latest request's callback
     * is held.
     */
    private GetSdpCallback getSdpCallback;
    /**
     * The handles stay assigned after disconnect and are replaced only by the next
     * connectVideoStream or connectAudioStream call, so stats and setters keep acting on the last
     * handles.
     */
    private ConnectionHandle videoStreamConnectionHandle;
    private ConnectionHandle audioStreamConnectionHandle;
    /**
     * Only invalidate sets this, and nothing clears it, so once true every connect method returns
     * immediately.
     */
    private boolean invalidated;
    private VideoConnectionErrorObserver videoConnectionErrorObserver;
    private AudioConnectionErrorObserver audioConnectionErrorObserver;
    /**
     * These three settings are copied onto each new handle in initConnectionHandle; a timeout or
     * delay of zero is passed through unchanged.
     */
    private boolean automaticReconnectEnabled = false;
    private int receiveTimeoutSeconds = 0;
    private int reconnectDelaySeconds = 0;
    /**
     * Log tag rebuilt whenever slot_id changes, for example "SpectatorConnection-Slot--1" until
     * setSlotId is called.
     */
    private String tag;
    /**
     * Stays -1 until setSlotId is called; it is also handed to each SDP callback created by
     * connect.
     */
    private int slot_id;

    /**
     * One listener shared by both observers; it forwards each observed error unchanged to the
     * consumer.
     */
    private ConnectionErrorObserver.ConnectionObserverErrorListener connectionObserverErrorListener =
            new ConnectionErrorObserver.ConnectionObserverErrorListener() {
                @Override
                public void onObservedError(ConnectionType connectionType, ConnectionErrorObserver.ErrorType errorType) {
                    spectatorConnectionConsumer.onObservedError(connectionType, errorType);
                }
            };

    /**
     * Initializes a new instance of the {@link SpectatorConnection} class.
     *
     * @param spectatorConnectionConsumer an implementation of {@link
     * SpectatorConnectionConsumer}, which will
     * be notified of connection events
     * @param evo reference to the EVO SDK
     * @param spectatorCamera the spectator camera
     * @param spectatorVideoStream the video stream associated with the spectator camera
     * @param spectatorAudioStream the audio stream associated with the spectator camera
     */
    public SpectatorConnection(SpectatorConnectionConsumer spectatorConnectionConsumer, EVO evo,
            SpectatorCamera spectatorCamera,
            SpectatorStream spectatorVideoStream, SpectatorStream spectatorAudioStream) {
        this.spectatorConnectionConsumer = spectatorConnectionConsumer;
        this.evo = evo;
        this.spectatorCamera = spectatorCamera;
        this.spectatorVideoStream = spectatorVideoStream;
        this.spectatorAudioStream = spectatorAudioStream;
        this.slot_id = -1;
        // Runs after slot_id is set, so the initial tag already contains -1.
        this.createTag();
    }

    /**
     * Changes only the tag and later SDP callbacks; a callback already created by connect keeps
     * the slot number it was given.
     */
    public void setSlotId(int slot_id) {
        this.slot_id = slot_id;
        this.createTag();
    }

    private void createTag() {
        this.tag = getClass().getSimpleName() + "-Slot-" + this.slot_id;
    }

    /**
     * Starts a fresh attempt by requesting the SDP; the streams themselves are opened later
     * through connectVideoStream and connectAudioStream with local and remote ports.
     */
    public synchronized void connect() {
        Log.d(tag,"start executing connect");

        if (invalidated) {
            Log.d(tag,"invalidated - exiting from connect");
            return;
        }

        // Stops old observers and disconnects old handles first, so a repeated call does not leave
        // an earlier attempt's streams running alongside the new one.
        disconnect();

        // Without a video stream nothing is requested, even if an audio stream exists.
        if (spectatorVideoStream != null) {
            // The video port is reserved before the audio port, so the two calls return two
            // separate ports for the callback.
            int videoStreamLocalPort = PortUtil.getNextFreePort(true);
            if (spectatorAudioStream != null) {
                int audioStreamLocalPort = PortUtil.getNextFreePort(true);
                Log.d(tag, "in connect:  audio stream ");
                getSdpCallback = new GetSdpCallback(this, spectatorConnectionConsumer,
                        videoStreamLocalPort,
                        audioStreamLocalPort);
                // The slot number is set before the SDP request is made, so the callback carries
                // it from the start.
                getSdpCallback.setSlotNumber(this.slot_id);
                evo.getSpectatorSDPAudioVideo(getSdpCallback, spectatorAudioStream,
                            audioStreamLocalPort, spectatorVideoStream,
                            videoStreamLocalPort);
            } else { // no audio
                // The callback created here gets only the video port.
                Log.d(tag, "in connect: no audio stream ");
                // no audio --- get the sdp of video connection only
                getSdpCallback = new GetSdpCallback(this, spectatorConnectionConsumer,
                            videoStreamLocalPort);
                getSdpCallback.setSlotNumber(this.slot_id);
                evo.getSpectatorSDP(getSdpCallback, spectatorVideoStream, videoStreamLocalPort);
            }
        } else {
            Log.d(tag,"spectatorVideoStream is null - exiting from connect");
        }
    }

    /**
     * Connects the video stream with EVO using the given ports and starts observing it for errors.
     *
     * @param videoStreamLocalPort the local port of the video stream
     * @param videoStreamRemotePort the remote port of the video stream
     */
    synchronized void connectVideoStream(int videoStreamLocalPort, int videoStreamRemotePort) {
        // Once invalidated, a late request to connect is ignored and no new handle or observer is
        // created.
        if (invalidated) {
            return;
        }

        // Stops the previous observer before its field is overwritten; otherwise it would keep
        // observing with no reference left to stop it.
        if (videoConnectionErrorObserver != null) {
            videoConnectionErrorObserver.stopObserving();
        }

        videoConnectionErrorObserver =
                new VideoConnectionErrorObserver(connectionObserverErrorListener,
                        spectatorConnectionConsumer);

        // The consumer listener reports events tagged as VIDEO, while the forwarding listener is
        // given the local and remote ports.
        ConnectionListener videoStreamSpectatorConnectionListener =
                new VideoConnectionListener(spectatorConnectionConsumer);
        ConnectionListener forwardConnectionListener =
                new ForwardConnectionListener(videoStreamLocalPort,
                        videoStreamRemotePort);

        videoStreamConnectionHandle =
                initConnectionHandle(spectatorVideoStream, videoStreamSpectatorConnectionListener,
                        forwardConnectionListener);
        // The observer is started only after the handle has been asked to connect.
        videoStreamConnectionHandle.connect();

        videoConnectionErrorObserver.startObserving();
    }

    /**
     * Connects the audio stream with EVO using the given ports and starts observing it for errors.
     *
     * @param audioStreamLocalPort the local port of the audio stream
     * @param audioStreamRemotePort the remote port of the audio stream
     */
    synchronized void connectAudioStream(int audioStreamLocalPort, int audioStreamRemotePort) {
        // Mirrors connectVideoStream for the audio stream, including the early return after
        // invalidate.
        if (invalidated) {
            return;
        }

        if (audioConnectionErrorObserver != null) {
            audioConnectionErrorObserver.stopObserving();
        }

        audioConnectionErrorObserver =
                new AudioConnectionErrorObserver(connectionObserverErrorListener,
                        spectatorConnectionConsumer);

        ConnectionListener audioStreamSpectatorConnectionListener =
                new AudioConnectionListener(spectatorConnectionConsumer);
        ConnectionListener forwardConnectionListener =
                new ForwardConnectionListener(audioStreamLocalPort,
                        audioStreamRemotePort);
        // The audio handle uses spectatorAudioStream, with the port pair passed to this method.
        audioStreamConnectionHandle =
                initConnectionHandle(spectatorAudioStream, audioStreamSpectatorConnectionListener,
                        forwardConnectionListener);
        audioStreamConnectionHandle.connect();

        audioConnectionErrorObserver.startObserving();
    }

    /**
     * Helper method for initializing a new {@link ConnectionHandle}.
     */
    private synchronized ConnectionHandle initConnectionHandle(SpectatorStream spectatorStream,
            ConnectionListener connectionListener, ConnectionListener forwardConnectionListener) {
        // Gets a new handle from EVO on every call; the consumer listener is added before the
        // forwarding listener.
        ConnectionHandle spectatorConnectionHandle =
                evo.getSpectatorConnection(spectatorCamera, spectatorStream);
        spectatorConnectionHandle.addConnectionListener(connectionListener);
        spectatorConnectionHandle.addConnectionListener(forwardConnectionListener);
        // Applying the stored settings here means values set before connect still take effect on
        // handles created later.
        spectatorConnectionHandle.setAutomaticReconnect(automaticReconnectEnabled);
        spectatorConnectionHandle.setReceiveTimeout(receiveTimeoutSeconds);
        spectatorConnectionHandle.setAutomaticReconnectDelay(reconnectDelaySeconds);
        return spectatorConnectionHandle;
    }

    /**
     * Makes this instance permanently inactive: it sets the flag, detaches listeners and
     * disconnects.
     */
    public synchronized void invalidate() {
        invalidated = true;
        // Listeners are removed before disconnect runs, so the consumer and forwarding listeners
        // are already detached from the handles at that point.
        if (audioStreamConnectionHandle != null) {
            audioStreamConnectionHandle.removeAllConnectionListeners();
        }
        if (videoStreamConnectionHandle != null) {
            videoStreamConnectionHandle.removeAllConnectionListeners();
        }
        disconnect();
    }

    @Override
    public SpectatorConnectionStats getCurrentSpectatorConnectionStats() {
        // Returns empty stats when no handle has ever been created; after a disconnect the old
        // handles still count.
        if (videoStreamConnectionHandle == null && audioStreamConnectionHandle == null) {
            return new SpectatorConnectionStats();
        }
        ConnectionStats audioStats = null;
        ConnectionStats videoStats = null;
        ConnectionMethod connectionMethod = null;

        if (audioStreamConnectionHandle != null) {
            audioStats = audioStreamConnectionHandle.getConnectionStats();
            // If both handles exist, the video handle's method, read next, replaces this one.
            connectionMethod = audioStreamConnectionHandle.getConnectionMethod();
        }
        if (videoStreamConnectionHandle != null) {
            videoStats = videoStreamConnectionHandle.getConnectionStats();
            connectionMethod = videoStreamConnectionHandle.getConnectionMethod();
        }
        // These defaults are passed on when the consumer has no media player: zero for every
        // figure and -1 for the drop frame rate.
        long queueSizeVideoMs = 0;
        long asyncStatisticBufBackwards = 0;
        long asyncStatisticBufCapacity = 0;
        long asyncStatisticBufForwards = 0;
        long audioCachedBytes = 0;
        long videoCachedPackets = 0;
        long videoCachedBytes = 0;
        long videoCachedDuration = 0;
        long currentPosition = 0;
        long seekLoadDuration = 0;
        float videoDecodeFramesPerSecond = 0;
        float videoOutputFramesPerSecond = 0;
        float dropFrameRate = -1;
        // The consumer may return null, for example before playback exists, and then the defaults
        // above are used.
        IjkMediaPlayer mediaPlayer = spectatorConnectionConsumer.getMediaPlayer();
        if (mediaPlayer != null) {
            queueSizeVideoMs =
                    spectatorConnectionConsumer.getMediaPlayer().getQueueSizeVideoMs();
            asyncStatisticBufBackwards =
                    spectatorConnectionConsumer.getMediaPlayer().getAsyncStatisticBufBackwards();
            asyncStatisticBufCapacity =
                    spectatorConnectionConsumer.getMediaPlayer().getAsyncStatisticBufCapacity();
            asyncStatisticBufForwards =
                    spectatorConnectionConsumer.getMediaPlayer().getAsyncStatisticBufForwards();
            audioCachedBytes =
                    spectatorConnectionConsumer.getMediaPlayer().getAudioCachedBytes();
            videoCachedPackets =
                    spectatorConnectionConsumer.getMediaPlayer().getVideoCachedPackets();
            videoCachedBytes =
                    spectatorConnectionConsumer.getMediaPlayer().getVideoCachedBytes();
            videoCachedDuration =
                    spectatorConnectionConsumer.getMediaPlayer().getVideoCachedDuration();
            videoDecodeFramesPerSecond =
                    spectatorConnectionConsumer.getMediaPlayer().getVideoDecodeFramesPerSecond();
            videoOutputFramesPerSecond =
                    spectatorConnectionConsumer.getMediaPlayer().getVideoOutputFramesPerSecond();
            currentPosition =
                    spectatorConnectionConsumer.getMediaPlayer().getCurrentPosition();
            seekLoadDuration =
                    spectatorConnectionConsumer.getMediaPlayer().getSeekLoadDuration();
            dropFrameRate = spectatorConnectionConsumer.getMediaPlayer().getDropFrameRate();
        }
        // StatsUtil merges both handles' stats, either of which may be null, with the player
        // figures into one SpectatorConnectionStats.
        return StatsUtil
                .sumConnectionStats(videoStats, audioStats, connectionMethod, queueSizeVideoMs,
                        asyncStatisticBufBackwards, asyncStatisticBufCapacity,
                        asyncStatisticBufForwards, audioCachedBytes, videoCachedPackets,
                        videoCachedBytes, videoCachedDuration, videoDecodeFramesPerSecond,
                        videoOutputFramesPerSecond, currentPosition, seekLoadDuration,
                        dropFrameRate);
    }

    /**
     * Observers are stopped before the handles are disconnected, and any member never created is
     * skipped, so this can run before connect; the fields are not cleared.
     */
    public void disconnect() {
        if (videoConnectionErrorObserver != null) {
            videoConnectionErrorObserver.stopObserving();
        }
        if (audioConnectionErrorObserver != null) {
            audioConnectionErrorObserver.stopObserving();
        }
        if (videoStreamConnectionHandle != null) {
            videoStreamConnectionHandle.disconnect();
        }
        if (audioStreamConnectionHandle != null) {
            audioStreamConnectionHandle.disconnect();
        }
    }

    /**
     * Stores the timeout for future handles and applies it right away to any existing ones.
     */
    public void setReceiveTimeout(int timeoutInSeconds) {
        receiveTimeoutSeconds = timeoutInSeconds;
        if (videoStreamConnectionHandle != null) {
            videoStreamConnectionHandle.setReceiveTimeout(receiveTimeoutSeconds);
        }
        if (audioStreamConnectionHandle != null) {
            audioStreamConnectionHandle.setReceiveTimeout(receiveTimeoutSeconds);
        }
    }

    /**
     * Same pattern as setReceiveTimeout: stored for new handles and pushed to existing ones.
     */
    public void setAutomaticReconnect(boolean enabled) {
        automaticReconnectEnabled = enabled;
        if (videoStreamConnectionHandle != null) {
            videoStreamConnectionHandle.setAutomaticReconnect(automaticReconnectEnabled);
        }
        if (audioStreamConnectionHandle != null) {
            audioStreamConnectionHandle.setAutomaticReconnect(automaticReconnectEnabled);
        }
    }

    /**
     * Same pattern again, for the delay used when automatic reconnect is enabled.
     */
    public void setAutomaticReconnectDelay(int delayInSeconds) {
        reconnectDelaySeconds = delayInSeconds;
        if (videoStreamConnectionHandle != null) {
            videoStreamConnectionHandle.setAutomaticReconnectDelay(reconnectDelaySeconds);
        }
        if (audioStreamConnectionHandle != null) {
            audioStreamConnectionHandle.setAutomaticReconnectDelay(reconnectDelaySeconds);
        }
    }
}
