/*
 * Stores the video size, sample aspect ratio and aspect mode that the render view feeds in. Each
 * doMeasure turns the parent's measure specs into a letterboxed size kept for the getters. The
 * view calls doMeasure from onMeasure and then reads both getters.
 */
package com.zentebex.evo.android.playersdk.player.view;

import android.view.View;

/**
 * Measures a render view: the largest frame of the wanted aspect (16:9 for AR_16_9_FIT_PARENT,
 * else the video's display aspect) that fits the given measure specs.
 */
final class MeasureHelper {

    private final View view;
    private int videoWidth;
    private int videoHeight;
    private int videoSarNum;
    private int videoSarDen;
    /**
     * 0 by default, so the video's own aspect is used unless AR_16_9_FIT_PARENT is set.
     */
    private int aspectRatio;
    private int measuredWidth;
    private int measuredHeight;

    MeasureHelper(View view) {
        this.view = view;
    }

    void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        this.videoSarNum = videoSarNum;
        this.videoSarDen = videoSarDen;
    }

    void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the video size only
        // for UNSPECIFIED.
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        float aspect = 0;
        if (aspectRatio == IRenderView.AR_16_9_FIT_PARENT) {
            aspect = 16f / 9f;
        } else if (videoWidth > 0 && videoHeight > 0) {
            aspect = (float) videoWidth / videoHeight;
            if (videoSarNum > 0 && videoSarDen > 0) {
                // For example, 720x576 with SAR 16:15 gives 1.25 * 16 / 15, about 1.333.
                aspect = aspect * videoSarNum / videoSarDen;
            }
        }
        // With no known aspect (video size 0 and not the 16:9 mode), the spec sizes are kept
        // unchanged.
        if (aspect > 0 && width > 0 && height > 0) {
            // Shrinks whichever side is too long. A 1000x1000 box with 16:9 gives 1000 > 1777
            // false, so height becomes 562; a 2000x900 box gives width 1600.
            if (width > height * aspect) {
                width = (int) (height * aspect);
            } else {
                height = (int) (width / aspect);
            }
        }
        measuredWidth = width;
        measuredHeight = height;
    }

    int getMeasuredWidth() {
        return measuredWidth;
    }

    int getMeasuredHeight() {
        return measuredHeight;
    }
}
