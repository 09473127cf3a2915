package com.zentebex.evo.android.playersdk.player.observer;

import com.zentebex.evo.android.playersdk.player.connection.ConnectionType;
import com.zentebex.evo.android.playersdk.player.connection.SpectatorConnectionConsumer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * This is the class that observes Audio broadcasts
 */
public final class AudioConnectionErrorObserver extends ConnectionErrorObserver {

    public AudioConnectionErrorObserver(ConnectionObserverErrorListener connectionObserverErrorListener,
                                        SpectatorConnectionConsumer spectatorConnectionConsumer) {
        super(connectionObserverErrorListener, spectatorConnectionConsumer, ConnectionType.AUDIO);
    }

    /**
     * A missing MediaPlayer counts as in sync, so no AV_DESYNC is raised while there is no player.
     */
    @Override
    boolean isAVinSync() {

        //We get the MediaPlayer
        final IjkMediaPlayer mediaPlayer = getSpectatorConnectionConsumer().getMediaPlayer();

        if (mediaPlayer == null) {
            //The MediaPlayer is null so we can't perform further checks, we return true
            return true;
        } else {
            //Let's check if there are both audio and video
            final boolean hasVideo = mediaPlayer.hasVideo();
            final boolean hasAudio = mediaPlayer.hasAudio();

            //If there is no video to display but there is audio, let's check the queue size value
            if (!hasVideo && hasAudio) {
                //We only have audio
                long queueSizeAudioMs = mediaPlayer.getQueueSizeAudioMs();
                // Applies only to audio-only streams, e.g. 600 ms of queued audio fails against
                // the 500 ms limit. When video is present, this returns true and the video
                // observer judges sync instead.
                return queueSizeAudioMs <= MAX_AV_SYNC_DIFF;
            }

        }

        //Audio doesn't have a dependency on sync with video, we assume audio is playing
        return true;
    }

    /**
     * Always true, so the audio observer never raises NO_FRAMES.
     */
    @Override
    boolean didRenderedFramesChange() {
        //Audio doesn't have a dependency on rendered frames
        return true;
    }

}
