package com.zentebex.evo.android.playersdk.player.observer;

import com.zentebex.evo.android.playersdk.player.connection.ConnectionType;
import com.zentebex.evo.android.playersdk.player.connection.SpectatorConnectionConsumer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * This is the class that observes VideoBroadcast, and extends the abstract ConnectionErrorObserver
 */
public final class VideoConnectionErrorObserver extends ConnectionErrorObserver {

    @SuppressWarnings("unused")
    private final boolean extended_logging = false;
    /**
     * Starts at 0, so the first check reports NO_FRAMES if the player still shows 0 rendered
     * frames after the 10 s start delay.
     */
    private long previousRenderedFramesValue = 0;

    public VideoConnectionErrorObserver(ConnectionObserverErrorListener observerListener, SpectatorConnectionConsumer spectatorConnectionConsumer) {
        super(observerListener, spectatorConnectionConsumer, ConnectionType.VIDEO);
    }

    @Override
    protected boolean didRenderedFramesChange() {
        final IjkMediaPlayer mediaPlayer = getSpectatorConnectionConsumer().getMediaPlayer();

        // With no player, this reports a change and leaves the stored count untouched.
        if (mediaPlayer == null) {
            return true;
        }

        //We get the previous value
        final long previousFramesRendered = previousRenderedFramesValue;
        //Let's update the rendered frames
        final long renderedFrames = mediaPlayer.getRenderedFrames();
        //Now has the value changed?
        final boolean didRenderedFramesChange = previousFramesRendered != renderedFrames;
        //We update the value for next observation
        previousRenderedFramesValue = renderedFrames;

        return didRenderedFramesChange;
    }

    @Override
    boolean isAVinSync() {
        final IjkMediaPlayer mediaPlayer = getSpectatorConnectionConsumer().getMediaPlayer();

        if (mediaPlayer == null) {
            return true;
        }

        //Let's check if there are both audio and video
        final boolean hasVideo = mediaPlayer.hasVideo();
        final boolean hasAudio = mediaPlayer.hasAudio();

        //If we have both video and audio, let's check the sync between them
        if (hasVideo && hasAudio) {

            final long queueSizeVideoMs = mediaPlayer.getQueueSizeVideoMs();
            final long queueSizeAudioMs = mediaPlayer.getQueueSizeAudioMs();

            //Now let's verify that the value is higher than the accepted value
            if (Math.abs(queueSizeVideoMs - queueSizeAudioMs) > MAX_AV_SYNC_DIFF) {
                return false;
            }

            //If video only, let's verify the queue size value
        } else if (hasVideo) {

            // For video-only streams, the queued video alone is held to the 500 ms limit.
            // Audio-only streams pass here and are checked by the audio observer.
            final long queueSizeVideoMs = mediaPlayer.getQueueSizeVideoMs();

            //We only have video
            //Now let's verify that the value is higher than the accepted value
            if (queueSizeVideoMs > MAX_AV_SYNC_DIFF) {
                return false;
            }

        }

        //We assume audio and video are in sync
        return true;
    }

}
