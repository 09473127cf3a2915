/*
 * Runs on EVO's SDP worker thread. On success it writes the SDP to a temp file, hands the file to
 * the consumer, and only then asks SpectatorConnection to connect each stream, passing the
 * requested local port and the port parsed from the SDP's m= line. On failure it reports a VIDEO
 * connection error to the consumer.
 */
package com.zentebex.evo.android.playersdk.player.connection;

import android.util.Log;

import com.zentebex.evo.android.coresdk.GetSpectatorSdpCallback;
import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.playersdk.player.util.SdpUtil;

import java.io.File;

/**
 * Writes the received SDP to a temp file for the player, then connects the video stream (and the
 * audio stream, when one was requested) from the SDP's port to the local port.
 */
class GetSdpCallback extends GetSpectatorSdpCallback {

    private final SpectatorConnection spectatorConnection;
    private final SpectatorConnectionConsumer spectatorConnectionConsumer;
    private final int videoLocalPort;
    private final int audioLocalPort;
    private String tag = GetSdpCallback.class.getSimpleName();

    GetSdpCallback(SpectatorConnection spectatorConnection, SpectatorConnectionConsumer spectatorConnectionConsumer,
            int videoLocalPort) {
        // -1 means no audio, because onSuccess connects audio only for a positive port.
        this(spectatorConnection, spectatorConnectionConsumer, videoLocalPort, -1);
    }

    GetSdpCallback(SpectatorConnection spectatorConnection, SpectatorConnectionConsumer spectatorConnectionConsumer,
            int videoLocalPort, int audioLocalPort) {
        this.spectatorConnection = spectatorConnection;
        this.spectatorConnectionConsumer = spectatorConnectionConsumer;
        this.videoLocalPort = videoLocalPort;
        this.audioLocalPort = audioLocalPort;
    }

    void setSlotNumber(int slotNumber) {
        tag = GetSdpCallback.class.getSimpleName() + "-Slot-" + slotNumber;
    }

    @Override
    public void onSuccess(String sdp) {
        File sdpFile = SdpUtil.createTempSdpFile(spectatorConnectionConsumer.getContext(), sdp);
        spectatorConnectionConsumer.onReceivedSdpFile(sdpFile);
        // For example, "m=video 5004 RTP/AVP 96" with local port 6000 passes 6000 and 5004; with
        // no video line, 6000 is passed for both.
        spectatorConnection.connectVideoStream(videoLocalPort, mediaPort(sdp, "video", videoLocalPort));
        if (audioLocalPort > 0) {
            spectatorConnection.connectAudioStream(audioLocalPort, mediaPort(sdp, "audio", audioLocalPort));
        }
    }

    @Override
    public void onError(AbstractEVOException exception) {
        // A failed SDP request is reported as a VIDEO error even when audio was also requested.
        Log.e(tag, "no sdp: " + exception.getMessage());
        spectatorConnectionConsumer.onConnectionError(ConnectionType.VIDEO, exception);
    }

    /**
     * Port of the first "m=<media> <port> ..." line, or the fallback when there is none.
     */
    static int mediaPort(String sdp, String media, int fallback) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=" + media + " ")) {
                try {
                    return Integer.parseInt(line.split(" ")[1].split("/")[0]);
                } catch (RuntimeException e) {
                    return fallback;
                }
            }
        }
        return fallback;
    }
}
