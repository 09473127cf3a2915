/*
 * Holds three video view settings, with value comparison and copying.
 */
package com.zentebex.evo.android.playersdk.player.util;

public class VideoViewParameters {

    public boolean mediaCodecEnabled = true;
    public boolean infBufferEnabled = false;
    public int maxBufferKiB = 400;

    /**
     * XOR is true when two booleans differ, so each step keeps ret true only when the fields
     * match; a null other throws NullPointerException.
     */
    public boolean contentEquals(VideoViewParameters other) {
        boolean ret = true;

        ret = ret && !(this.mediaCodecEnabled ^ other.mediaCodecEnabled);
        ret = ret && !(this.infBufferEnabled ^ other.infBufferEnabled);
        ret = ret && !(this.maxBufferKiB != other.maxBufferKiB);

        return ret;
    }

    /**
     * All fields are primitives, so the copy shares no state.
     */
    public VideoViewParameters deepCopy() {
        VideoViewParameters ret = new VideoViewParameters();

        ret.mediaCodecEnabled = this.mediaCodecEnabled;
        ret.infBufferEnabled = this.infBufferEnabled;
        ret.maxBufferKiB = this.maxBufferKiB;

        return ret;
    }
}
