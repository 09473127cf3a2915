/*
 * Video render surface built on GLSurfaceView that hands sizing to MeasureHelper and reports its
 * measured physical size in millimetres to the attached MDVRLibrary. Video size and sample aspect
 * ratio updates are stored in the helper and trigger a new layout pass. onMeasure then converts
 * the measured pixels to millimetres using the display's dpi. Render callbacks are accepted and
 * ignored, and rotation is only logged.
 */
package com.zentebex.evo.android.playersdk.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.asha.vrlib.MDVRLibrary;

/**
 * setVrWrapper has to be called before a positive video size is set, because onMeasure uses
 * vrWrapper once a size is known.
 */
final class GLSurfaceRenderView extends GLSurfaceView implements IRenderView {

    private MeasureHelper mMeasureHelper;

    public GLSurfaceRenderView(Context context) {
        super(context);
        initView();
    }

    /**
     * Stay zero until setVideoSize gets positive values, and onMeasure reports a millimetre size
     * only after that.
     */
    int mVideoWidth;
    int mVideoHeight;

    public GLSurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GLSurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView();
    }

    private MDVRLibrary vrWrapper;

    public void setVrWrapper(MDVRLibrary vrWrapper) {
        this.vrWrapper = vrWrapper;
    }

    private void initView() {
        mMeasureHelper = new MeasureHelper(this);
    }

    public View getView() {
        return this;
    }

    /**
     * Always true, so the caller waits for a resize before using the surface.
     */
    public boolean shouldWaitForResize() {
        return true;
    }

    /**
     * Non-positive sizes are ignored and leave the previous size in place. A valid size also fixes
     * the surface buffer at the video's pixel dimensions, separately from the view's layout size.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            this.mVideoHeight = videoHeight;
            this.mVideoWidth = videoWidth;
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    /**
     * Ignored unless both numerator and denominator are positive, which keeps the ratio from
     * dividing by zero.
     */
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        if (videoSarNum > 0 && videoSarDen > 0) {
            mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    public void setVideoRotation(int degree) {
        Log.e("", "SurfaceView doesn't support rotation (" + degree + ")!\n");
    }

    public void setAspectRatio(int aspectRatio) {
        mMeasureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("cke:", "dimensions before measure" + MeasureSpec.toString(widthMeasureSpec) +" " + MeasureSpec.toString(heightMeasureSpec) + " mMeasureHelper " + mMeasureHelper.getMeasuredWidth() + " " + mMeasureHelper.getMeasuredHeight());
        // MeasureHelper applies the video size, aspect ratio and spec, and its result becomes this
        // view's measured size.
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
        getView().getScaleX();

        if ( mVideoWidth > 0 && mVideoHeight > 0){
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // Skipped when either dpi is zero, which would divide by zero. Example: 1080 px at
            // xdpi 420 gives 1080 × 25.4 / 420 ≈ 65.3 mm.
            if ( metrics.xdpi != 0 && metrics.ydpi != 0){
                // pixels to millimetres (25.4 mm per inch)
                float widthMm = mMeasureHelper.getMeasuredWidth() * 25.4f / metrics.xdpi;
                float heightMm = mMeasureHelper.getMeasuredHeight() * 25.4f / metrics.ydpi;

                vrWrapper.setViewSizeMm(widthMm, heightMm);
            }

        }
    }

    @Override
    public void addRenderCallback(@NonNull IRenderCallback callback) {
    }

    @Override
    public void removeRenderCallback(@NonNull IRenderCallback callback) {
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(GLSurfaceRenderView.class.getName());
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(GLSurfaceRenderView.class.getName());
    }

}
