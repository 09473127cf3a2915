/*
 * Plays video through a 360-degree renderer: a GL surface view is placed in the inflated
 * container, an MDVRLibrary instance is built on that view, and the Surface the library hands back
 * is attached to a new media player in openVideo. The public enums for display, interactive and
 * projection mode are turned into the library's integer codes and applied later on the UI thread
 * through post. Interactive codes the device cannot handle are turned back into enum values and
 * reported to an optional listener. Starting and stopping playback, surface creation and
 * destruction, and the host's onPause and onResume calls each pause or resume the library, so the
 * host has to forward its lifecycle calls here.
 */
package com.zentebex.evo.android.playersdk.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.asha.vrlib.MDVRLibrary;
import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.coresdk.model.SpectatorStream;
import com.zentebex.evo.android.playersdk.player.R;

public class VideoView360 extends VideoView {
    private static final String TAG = VideoView360.class.getSimpleName();
    /**
     * Output surface supplied by the library's onSurfaceReady callback; it stays null until then,
     * and openVideo does nothing while it is null.
     */
    private Surface surface;
    /**
     * Built once in initVRLibrary; startPlayback, stopPlayback, the render callback and the mode
     * setters use it without a null check, so they rely on initialize having run.
     */
    private com.asha.vrlib.MDVRLibrary vrWrapper;
    /**
     * Registered on each render view that setRenderView installs, and removed from the previous
     * one when the view is replaced.
     */
    private _RenderCallBack mSHCallback;
    /**
     * Optional; may be null, in which case unsupported interactive modes are ignored.
     */
    private InteractiveModeNotSupportedListener interactiveModeNotSupportedListener;



    public VideoView360(@NonNull Context context) {
        super(context);
    }

    public VideoView360(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView360(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void initialize(Context context) {
        inflate(context, R.layout.video_container_layout, this);

        mSHCallback = new _RenderCallBack();
        FrameLayout parent = (FrameLayout) findViewById(R.id.video_view_container);
        GLSurfaceRenderView textureView = new GLSurfaceRenderView(context);
        // check GL errors and log GL calls
        textureView.setDebugFlags(3);
        // Keeps the GL context across pause, so the library's GL state survives the onPause and
        // onResume pairs below.
        textureView.setPreserveEGLContextOnPause(true);
        // setRenderView has to run before initVRLibrary, because the library is built on
        // mRenderView and would otherwise receive null.
        setRenderView(parent, textureView);

        initVRLibrary();
    }

    private void initVRLibrary() {
        // display mode normal, interactive mode touch, projection mode plane full
        vrWrapper = com.asha.vrlib.MDVRLibrary.with(getContext())
                .displayMode(101)
                .interactiveMode(2)
                .projectionMode(209)
                .asVideo(new com.asha.vrlib.MDVRLibrary.IOnSurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady(Surface surface) {
                        // Storing the surface before calling openVideo matters, because openVideo
                        // returns early while surface is null; if no URI is set yet, this call
                        // opens nothing.
                        VideoView360.this.surface = surface;
                        openVideo();
                    }
                })
                .ifNotSupport(new com.asha.vrlib.MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        // Only the mode code is forwarded; handleModeNotSupported decides whether
                        // the listener hears about it.
                        handleModeNotSupported(mode);
                    }
                })
                .build((GLSurfaceRenderView) mRenderView);
        ((GLSurfaceRenderView) mRenderView).setVrWrapper(vrWrapper);
    }

    @Override
    void setRenderView(ViewGroup renderVessel, IRenderView renderView) {
        // Detaches the old view first: the player's display is cleared and the callback is
        // removed, so the old view stops sending surface events to this class.
        if (mRenderView != null) {
            if (mMediaPlayer != null)
                mMediaPlayer.setDisplay(null);

            mRenderView.removeRenderCallback(mSHCallback);
            View renderUIView = mRenderView.getView();
            mRenderView = null;
            removeView(renderUIView);
        }

        if (renderView == null)
            return;

        mRenderView = renderView;
        mRenderView.addRenderCallback(mSHCallback);
        mRenderView.setAspectRatio(IRenderView.AR_16_9_FIT_PARENT);

        // Size and aspect ratio are copied only when both values are positive, so an unknown size
        // (0 x 0) leaves the new view's defaults in place.
        if (mVideoWidth > 0 && mVideoHeight > 0)
            renderView.setVideoSize(mVideoWidth, mVideoHeight);
        if (mVideoSarNum > 0 && mVideoSarDen > 0)
            renderView.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);

        View renderUIView = mRenderView.getView();
        // WRAP_CONTENT with centre gravity lets the view size itself from the 16:9 aspect ratio
        // inside the container.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        renderVessel.addView(renderUIView);
    }

    @Override
    public synchronized void startPlayback(final EVO evoService, final SpectatorCamera camera, final SpectatorStream videoStream, final SpectatorStream audioStream) {
        // Resumes the library before the base class starts, so the renderer is running when frames
        // arrive.
        vrWrapper.onResume(getContext());
        super.startPlayback(evoService, camera, videoStream, audioStream);
    }

    /**
     * Ties the library's pause and resume to the render surface: it resumes when the surface is
     * created and pauses when it is destroyed.
     */
    class _RenderCallBack implements IRenderView.IRenderCallback {
        @Override
        public void onSurfaceChanged(@NonNull IRenderView.ISurfaceHolder holder, int format, int w, int h) {
            Log.d(TAG, "onSurfaceCreated: width : " + w + "height: " + h);
        }

        @Override
        public void onSurfaceCreated(@NonNull IRenderView.ISurfaceHolder holder, int w, int h) {
            Log.d(TAG, "onSurfaceCreated");
            vrWrapper.onResume(getContext());
        }

        @Override
        public void onSurfaceDestroyed(@NonNull IRenderView.ISurfaceHolder holder) {
            Log.d(TAG, "onSurfaceCreated");
            vrWrapper.onPause(getContext());
        }
    }

    public void setDisplayMode(final DisplayMode displayMode) {
        // Posting defers the switch to the UI thread, so callers on any thread can use it, but the
        // mode changes only after the queued Runnable runs.
        post(new Runnable() {
            @Override
            public void run() {
                switch (displayMode) {
                    case NORMAL:
                        vrWrapper.switchDisplayMode(getContext(), 101);
                        break;
                    case GLASS:
                        vrWrapper.switchDisplayMode(getContext(), 102);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void setInteractiveModeNotSupportedListener(InteractiveModeNotSupportedListener interactiveModeNotSupportedListener) {
        this.interactiveModeNotSupportedListener = interactiveModeNotSupportedListener;
    }

    public void setInteractiveMode(final InteractiveMode interactiveMode) {
        post(new Runnable() {
            @Override
            public void run() {
                // Same enum-to-code table that initVRLibrary uses for its initial touch mode;
                // handleModeNotSupported must map these codes back the same way.
                switch (interactiveMode) {
                    case TOUCH:
                        vrWrapper.switchInteractiveMode(getContext(), 2);
                        break;
                    case MOTION:
                        vrWrapper.switchInteractiveMode(getContext(), 1);
                        break;
                    case MOTION_WITH_TOUCH:
                        vrWrapper.switchInteractiveMode(getContext(), 3);
                        break;
                    case CARDBOARD_MOTION:
                        vrWrapper.switchInteractiveMode(getContext(), 4);
                        break;
                    case CARDBOARD_MOTION_WITH_TOUCH:
                        vrWrapper.switchInteractiveMode(getContext(), 5);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Reverse of the setInteractiveMode table, for example code 4 gives CARDBOARD_MOTION. Code 2
     * (TOUCH) and any unlisted code leave interactiveMode null, so the listener is not called.
     */
    private void handleModeNotSupported(int mode) {
        if (interactiveModeNotSupportedListener != null) {
            InteractiveMode interactiveMode = null;
            switch (mode)
            {
                case 1:
                    interactiveMode = InteractiveMode.MOTION;
                    break;
                case 4:
                    interactiveMode = InteractiveMode.CARDBOARD_MOTION;
                    break;
                case 5:
                    interactiveMode = InteractiveMode.CARDBOARD_MOTION_WITH_TOUCH;
                    break;
                case 3:
                    interactiveMode = InteractiveMode.MOTION_WITH_TOUCH;
                    break;
            }

            if (interactiveMode != null) {
                interactiveModeNotSupportedListener.onModeNotSupported(interactiveMode);
            }
        }

    }

    public interface InteractiveModeNotSupportedListener {
        void onModeNotSupported(InteractiveMode interactiveMode);
    }

    /**
     * Returns true whether or not the library exists, so the result does not show whether the
     * distance was applied.
     */
    public boolean setLensDistance(int distance) {
        if (vrWrapper != null) {
            vrWrapper.setLensDistance(distance);
        }

        return true;
    }

    public void setAntiDistortionEnabled(boolean enabled) {
        if (vrWrapper != null) {
            vrWrapper.setAntiDistortionEnabled(enabled);
        }
    }

    public void setProjectionMode(final ProjectionMode projectionMode) {
        post(new Runnable() {
            @Override
            public void run() {
                // The PLANE_FULL code matches the projection initVRLibrary starts with.
                switch (projectionMode) {
                    case SPHERE:
                        vrWrapper.switchProjectionMode(getContext(), 201);
                        break;
                    case PLANE_CROP:
                        vrWrapper.switchProjectionMode(getContext(), 208);
                        break;
                    case PLANE_FULL:
                        vrWrapper.switchProjectionMode(getContext(), 209);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public enum ProjectionMode {
        SPHERE,
        PLANE_CROP,
        PLANE_FULL
    }

    @Override
    public void stopPlayback() {
        // Pauses the library before the base class stops, mirroring the order in startPlayback.
        vrWrapper.onPause(getContext());
        super.stopPlayback();
    }

    public enum DisplayMode {
        NORMAL,
        GLASS
    }

    public enum InteractiveMode {
        TOUCH,
        MOTION,
        MOTION_WITH_TOUCH,
        CARDBOARD_MOTION,
        CARDBOARD_MOTION_WITH_TOUCH
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    void openVideo() {
        // The video opens only once both the URI and the library surface are present.
        if (mUri == null || surface == null)
            return;

        // release(false) runs before mMediaPlayer is overwritten by createPlayer.
        release(false);
        Log.w("cke5:", "foo bar");
        try {
            mMediaPlayer = createPlayer();
            // Muting sets both channels to 0.0; otherwise both are 1.0.
            mMediaPlayer.setVolume(muted ? 0.0f : 1.0f, muted ? 0.0f : 1.0f);
            // The listeners are attached before setDataSource and prepareAsync, so preparation,
            // size and error events reach them.
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setDataSource(mUri.toString());
            // The library surface is used instead of a SurfaceHolder, which is why the render
            // view's holder is not passed to the player.
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepareAsync();

            // we don't set the target state here either, but preserve the
            // target state that was there before.
            mCurrentState = STATE_PREPARING;
        } catch (Exception e) {
            // If createPlayer throws, mMediaPlayer may be null when it is passed to
            // mErrorListener. Both current and target state become STATE_ERROR, so no later target
            // state remains pending.
            Log.w(TAG, "Unable to open content: " + mUri, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    /**
     * Its name differs from the framework method, so Android will not call it on its own; the host
     * must call it so the library can react to orientation changes.
     */
    public void onConfigurationChanged2(Context context, Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (vrWrapper != null) {
            vrWrapper.onOrientationChanged(context);
        }
    }

    /**
     * The host must call this from its own onPause. The cast assumes the GLSurfaceRenderView that
     * initialize installs.
     */
    public void onPause(Context context) {
        if (mRenderView != null) {
            ((GLSurfaceRenderView)mRenderView).onPause();  //should be the surface view
        }

        if (vrWrapper != null) {
            vrWrapper.onPause(context);
        }
    }

    /**
     * Counterpart of onPause: the GL view resumes first, then the library.
     */
    public void onResume(Context context) {
        if (mRenderView != null) {
            ((GLSurfaceRenderView)mRenderView).onResume();
        }

        if (vrWrapper != null) {
            vrWrapper.onResume(context);
        }
    }

    @Override
    public synchronized void invalidateConnections() {
        super.invalidateConnections();
    }

}
