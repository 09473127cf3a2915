/*
 * Plays a spectator stream inside a FrameLayout. startPlayback builds a SpectatorConnection around
 * a fresh inner consumer and connects it on a background thread. The consumer stores the received
 * SDP file path in mUri, and on a VIDEO onConnected posts setVideoURI to the main thread, where
 * openVideo creates an IJK player that reads that path. openVideo needs both mUri and a surface
 * holder, so whichever of setVideoURI or onSurfaceCreated comes last opens the player. The
 * destroying flag and each consumer's disableCallbacks flag stop a destroyed view or a replaced
 * connection from reaching the player or the listener.
 */
package com.zentebex.evo.android.playersdk.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.coresdk.model.SpectatorStream;
import com.zentebex.evo.android.playersdk.player.R;
import com.zentebex.evo.android.playersdk.player.connection.ConnectionType;
import com.zentebex.evo.android.playersdk.player.connection.SpectatorConnection;
import com.zentebex.evo.android.playersdk.player.connection.SpectatorConnectionConsumer;
import com.zentebex.evo.android.playersdk.player.connection.stats.SpectatorConnectionStats;
import com.zentebex.evo.android.playersdk.player.observer.ConnectionErrorObserver;
import com.zentebex.evo.android.playersdk.player.util.VideoViewParameters;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * VideoView implements a video player for spectator streams.
 */
public class VideoView extends FrameLayout {

    /**
     * Log tag, rebuilt by createTag whenever the slot id changes; runnables read it when they run,
     * not when they are created.
     */
    private String tag = VideoView.class.getSimpleName();

    /**
     * Path of the received SDP file, written from connection callbacks and from the main thread;
     * openVideo returns early while it is null.
     */
    protected Uri mUri;

    /**
     * Set by onSurfaceCreated and cleared by onSurfaceDestroyed; openVideo does nothing without
     * it.
     */
    protected IRenderView.ISurfaceHolder mSurfaceHolder = null;
    protected IMediaPlayer mMediaPlayer = null;

    /**
     * Video size in pixels and sample aspect ratio, filled by the prepared and size-changed
     * listeners and reapplied to a new render view in setRenderView.
     */
    protected int mVideoWidth;
    protected int mVideoHeight;
    protected int mVideoSarNum;
    protected int mVideoSarDen;

    /**
     * Last surface size from onSurfaceChanged, compared with the video size before starting when
     * the render view waits for a resize.
     */
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;

    protected IRenderView mRenderView = null;

    /**
     * mCurrentState is what the player has reached, mTargetState what the view has asked for; both
     * hold STATE_ constants.
     */
    protected int mCurrentState = STATE_IDLE;
    protected int mTargetState  = STATE_IDLE;
    /**
     * Kept so a player created later by openVideo starts at the same volume.
     */
    protected boolean muted = false;

    /**
     * isInPlaybackState counts PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED as playable, and
     * ERROR, IDLE and PREPARING as not.
     */
    protected static final int STATE_ERROR              = -1;
    protected static final int STATE_IDLE               = 0;
    protected static final int STATE_PREPARING          = 1;
    protected static final int STATE_PREPARED           = 2;
    protected static final int STATE_PLAYING            = 3;
    protected static final int STATE_PAUSED             = 4;
    protected static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Copied into each new SpectatorConnection by startPlayback and pushed to the live one by the
     * matching setters.
     */
    private boolean automaticReconnectEnabled = false;
    private int reconnectDelaySeconds = 0;
    private int receiveTimeoutSeconds = 0;

    /**
     * Stays -1 until setSlotId is called; startPlayback hands it to the consumer and the
     * connection.
     */
    private int slot_id;
    /**
     * Set once by onDestroy and never cleared here; surface and consumer callbacks return early
     * while it is true.
     */
    private boolean destroying;
    private SpectatorConnection spectatorConnection;
    private SpectatorConnectionConsumerImpl spectatorConnectionConsumer;
    private Thread startPlaybackThread;

    private VideoViewEventListener videoViewEventListener = null;

    /**
     * Null until setVideoViewParameters; createPlayer falls back to default parameters in that
     * case.
     */
    private VideoViewParameters view_parameters;

    public VideoView(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Sets view configuration such as packet buffer size, use of MediaCodec or Infinite buffer.
     * If not set, default parameters are used.
     * @param p configuration parameters
     */
    public void setVideoViewParameters(VideoViewParameters p) {
        // Only the copy from deepCopy is kept, and it is read when createPlayer builds the next
        // player, so a player already running keeps its options; a null argument throws
        // NullPointerException.
        view_parameters = p.deepCopy();
    }

    /**
     * Slot id is only needed if there are more than one VideoView instances.
     * If there is only one video view, the default slot id of -1 can be used.
     * The slot id is used in the log tag of each video view and its connection.
     */
    public void setSlotId(int slot_id) {
        // Only the view's tag changes here; the consumer and connection take the slot id in
        // startPlayback, so set it before starting playback.
        this.slot_id = slot_id;
        this.createTag();
    }

    private void createTag() {
        // For slot 2 the tag becomes "VideoView-Slot-2"; for the default slot it is
        // "VideoView-Slot--1".
        this.tag = VideoView.class.getSimpleName() + "-Slot-" + slot_id;
    }

    /**
     * Constructs VideoView.
     * @param context application context.
     */
    void initialize(Context context) {
        // Inflates the container layout and puts a SurfaceRenderView in it; the render callbacks
        // that then arrive drive openVideo through onSurfaceCreated.
        inflate(context, R.layout.video_container_layout, this);
        FrameLayout render_frame = findViewById(R.id.video_view_container);
        setRenderView(render_frame, new SurfaceRenderView(context));
        slot_id = -1;
        this.destroying = false;
        this.createTag();
    }

    /**
     * Attaches the given render view to the frame, replacing any previous one.
     */
    void setRenderView(ViewGroup renderFrame, IRenderView render) {
        // Detaches the old render view first, so the player does not keep drawing to a surface
        // that is being removed.
        if (mRenderView != null) {
            if (mMediaPlayer != null)
                mMediaPlayer.setDisplay(null);

            View renderUIView = mRenderView.getView();
            // Removing the callback stops the old surface's events; the callbacks also compare
            // holder.getRenderView() with mRenderView as a second check.
            mRenderView.removeRenderCallback(mSHCallback);
            mRenderView = null;
            removeView(renderUIView);
        }

        // A null render leaves the view with no render target after the removal above.
        if (render == null)
            return;

        mRenderView = render;
        render.setAspectRatio(IRenderView.AR_16_9_FIT_PARENT);

        // Reapplies a video size already known, so a render view swapped in mid-playback measures
        // correctly at once.
        if (mVideoWidth > 0 && mVideoHeight > 0)
            render.setVideoSize(mVideoWidth, mVideoHeight);
        if (mVideoSarNum > 0 && mVideoSarDen > 0)
            render.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);

        View renderFrameUIView = mRenderView.getView();
        // WRAP_CONTENT centred in the frame, so the render view sizes itself from the video size
        // and the 16:9 fit-parent ratio set above.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        renderFrameUIView.setLayoutParams(lp);
        renderFrame.addView(renderFrameUIView);
        // Registered last, after the view is attached, so surface events reach mSHCallback only
        // for the current render view.
        mRenderView.addRenderCallback(mSHCallback);
        mRenderView.setVideoRotation(0);

    }

    /**
     * Creates a spectator connection and connects it on a background thread.
     * Playback of the video starts once the SDP file has been received and the video connection is established.
     * @param evo SDK instance
     * @param cam camera device to connect with
     * @param videoStream video stream passed to the connection
     * @param audioStream audio stream passed to the connection
     */
    public synchronized void startPlayback(EVO evo, SpectatorCamera cam, SpectatorStream videoStream, SpectatorStream audioStream) {
        // Clearing mUri makes the new connection deliver its own SDP path before a player can
        // open; the old consumer is muted before its connection is invalidated, so late callbacks
        // from it are dropped.
        this.mUri = null;
        if (spectatorConnectionConsumer != null)
            spectatorConnectionConsumer.disableCallbacks();
        if (spectatorConnection != null)
            invalidateConnection(spectatorConnection);
        // A fresh consumer per call keeps disableCallbacks on the old one from affecting the new
        // connection.
        spectatorConnectionConsumer = new SpectatorConnectionConsumerImpl();
        spectatorConnectionConsumer.setSlotId(slot_id);
        spectatorConnection = new SpectatorConnection(spectatorConnectionConsumer, evo, cam, videoStream, audioStream);
        spectatorConnection.setSlotId(slot_id);
        // Settings stored by the setters are copied here, so setters called earlier still apply to
        // this connection.
        spectatorConnection.setAutomaticReconnect(automaticReconnectEnabled);
        spectatorConnection.setAutomaticReconnectDelay(reconnectDelaySeconds);
        spectatorConnection.setReceiveTimeout(receiveTimeoutSeconds);

        // connect() runs off the caller's thread, so this method returns before any connection
        // callback fires. The thread connects the connection made here, whatever the field holds
        // by then.
        final SpectatorConnection connection = spectatorConnection;
        startPlaybackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, "executing connect");
                connection.connect();
            }
        });
        startPlaybackThread.start();
    }

    /**
     * @return current connection statistics
     */
    public SpectatorConnectionStats getConnectionStats() {
        // With no connection a new, empty stats object is returned instead of null.
        if (spectatorConnection != null)
            return spectatorConnection.getCurrentSpectatorConnectionStats();
        else
            return new SpectatorConnectionStats();
    }

    /**
     * Disables callbacks and invalidates the active connections.
     */
    public synchronized void invalidateConnections() {
        // Does the same teardown as the start of startPlayback but keeps the fields and leaves the
        // media player running.
        if (spectatorConnectionConsumer != null)
            spectatorConnectionConsumer.disableCallbacks();
        if (spectatorConnection != null)
            invalidateConnection(spectatorConnection);
    }

    /**
     * Logs the connection before invalidating it so each invalidation can be traced per slot.
     */
    private void invalidateConnection(SpectatorConnection conn) {
        Log.d(tag, "Invalidating: " + conn);
        conn.invalidate();
    }

    /**
     * Sets video view event listener.
     * The listener can be used for listening connection events such as onConnected.
     * @param listener listener object.
     */
    public void setVideoViewEventListener(VideoViewEventListener listener) {
        this.videoViewEventListener = listener;
    }

    /**
     * Sets connection receive timeout, also for a connection that is already active.
     * @param timeoutSeconds receive timeout in seconds.
     */
    public void setConnectionReceiveTimeout(int timeoutSeconds) {
        // Stored for connections created later and applied to the current one if present.
        this.receiveTimeoutSeconds = timeoutSeconds;
        if (spectatorConnection != null)
            spectatorConnection.setReceiveTimeout(timeoutSeconds);
    }

    /**
     * Turns ON or OFF automatic reconnection mechanism
     * The reconnections are started after a delay set as a parameter.
     * @param enable enable automatic reconnection
     * @param delaySeconds number of seconds to wait before reconnecting.
     */
    public void setConnectionAutomaticReconnect(boolean enable, int delaySeconds) {
        // Stored for later connections and applied at once to the current one.
        automaticReconnectEnabled = enable;
        reconnectDelaySeconds = delaySeconds;
        if (spectatorConnection != null) {
            spectatorConnection.setAutomaticReconnect(enable);
            spectatorConnection.setAutomaticReconnectDelay(delaySeconds);
        }
    }

    /**
     * Connection callbacks run off the main thread, so opening the player, layout and invalidation
     * are posted to the main looper; the uri is captured at the call.
     */
    private void setVideoURI(final Uri uri) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mUri = uri;
                openVideo();
                requestLayout();
                invalidate();
            }
        });
    }

    /**
     * The flag is kept for players created later; a live player is silenced at once.
     */
    public void mute() {
        muted = true;
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(0f, 0f);
    }

    public void unmute() {
        muted = false;
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(1f, 1f);
    }

    /**
     * Starts only a player that is prepared or further along; otherwise it only records PLAYING as
     * the target so a later prepared or surface-changed callback can start it.
     */
    private void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    /**
     * disconnect() runs on its own thread, on the connection current at the call, while the
     * player is stopped at once on the caller's thread.
     */
    public void stopPlayback() {
        // Captured before the thread starts, so a startPlayback that replaces the field does not
        // get its new connection disconnected.
        final SpectatorConnection connection = spectatorConnection;
        (new Thread( new Runnable() {
            @Override
            public void run() {
                if (connection != null)
                    connection.disconnect();
            }
        })).start();
        // The player is stopped at once on the caller's thread, without waiting for the
        // disconnect.
        stopMediaPlayer();
    }

    /**
     * Stops the player now but releases it one second later on the main looper; the field is
     * nulled at once, so a startPlayback right after gets a new player while the old one is still
     * awaiting release.
     */
    private synchronized void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();

            Handler mainHandler = new Handler(Looper.getMainLooper());
            final IMediaPlayer tmp_player = mMediaPlayer;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tmp_player.release();
                }
            }, 1000);

            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState  = STATE_IDLE;
        }
    }

    /**
     * Only detaches the display when the surface goes away; the player object is kept so
     * onSurfaceCreated can bind it to the next surface instead of opening a new one.
     */
    private void releaseWithoutStop() {
        if (mMediaPlayer != null)
            mMediaPlayer.setDisplay(null);
    }

    /**
     * Resets instead of stopping and delays the release by one second; with cleartargetstate false
     * the requested state survives, so openVideo keeps the intent to play across a reopen.
     */
    protected synchronized void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();

            Handler mainHandler = new Handler(Looper.getMainLooper());
            final IMediaPlayer tmp_player = mMediaPlayer;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tmp_player.release();
                }
            }, 1000);

            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState  = STATE_IDLE;
            }
        }
    }

    /**
     * For example PREPARING with a player gives false, and PREPARED gives true.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING && mCurrentState != STATE_ERROR);
    }

    @TargetApi(Build.VERSION_CODES.M)
    void openVideo() {
        if (mUri == null || mSurfaceHolder == null)
            return;

        // Releases any previous player but keeps mTargetState.
        release(false);
        try {
            mMediaPlayer = createPlayer();
            // Volume follows the muted flag, so a mute done before the player existed still holds.
            mMediaPlayer.setVolume(muted ? 0 : 1, muted ? 0 : 1);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setDataSource(mUri.toString());
            bindSurfaceHolder(mMediaPlayer, mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (Exception ex) {
            Log.w(tag, "Unable to open content: " + mUri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    /**
     * Creates a new media player for demuxer additional options.
     * @return IJK media player.
     */
    IMediaPlayer createPlayer() {
        // Returns null when mUri is null; openVideo has already checked it.
        IjkMediaPlayer player = null;
        if (mUri != null) {
            player = new IjkMediaPlayer();
            IjkMediaPlayer.native_setLogLevel(5);
            // Limits the demuxer to rtp, udp and file, the protocols needed to read an SDP file
            // from disk that describes an RTP stream over UDP.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "rtp,udp,file");

            if (view_parameters == null) {
                Log.e(this.tag, "view parameters are null - using default");
                view_parameters = new VideoViewParameters();
            }
            int use_media_codec = view_parameters.mediaCodecEnabled ? 1 : 0;
            int use_infinite_buffer = view_parameters.infBufferEnabled ? 1 : 0;
            // KiB to bytes, for example 512 KiB gives 524288 bytes; maxBufferKiB must stay at or
            // below 2097151 for the product to fit an int.
            int max_buffer_size_bytes = view_parameters.maxBufferKiB * 1024;

            Log.d(this.tag, "mediacodec " + use_media_codec + " /infbuf " + use_infinite_buffer + " /max_buf_size " + max_buffer_size_bytes);

            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", max_buffer_size_bytes);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 30);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", use_media_codec);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", use_infinite_buffer);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "find_stream_info", 1);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            // FFmpeg reads probesize in bytes and analyzeduration in microseconds, so up to
            // 10,000,000 bytes and 4 seconds are spent detecting the stream.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10 * 1000 * 1000);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 4 * 1000 * 1000);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync-av-start", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48); // video_codec 0x30 AVDISCARD_ALL
            // The player begins playback on its own once prepared, so the start() calls in the
            // callbacks are not the only path to playing.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1); // 0 = pause 1 = play
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtbufsize", 100000000);//100M
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fdebug ", "ts");
            // nobuffer turns off FFmpeg's demuxer buffering to cut latency, and max_delay caps
            // demux delay at 300000 microseconds, 0.3 seconds.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "buffer_size", 40000000);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "hugo33", 10000000);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_delay", 300000);
        }

        return player;
    }

    /**
     * Returns null when no player exists; the consumer exposes it so the connection reaches
     * whichever player is current when it asks.
     */
    private IjkMediaPlayer getIjkMediaPlayer() {
        return (IjkMediaPlayer)mMediaPlayer;
    }

    /**
     * A null holder detaches the display, otherwise the holder binds its surface to the player.
     */
    private void bindSurfaceHolder(IMediaPlayer mp, IRenderView.ISurfaceHolder holder) {
        if (mp == null)
            return;

        if (holder == null)
            mp.setDisplay(null);
        else
            holder.bindToMediaPlayer(mp);
    }

    /**
     * Unlike stopMediaPlayer, the player is released at once; destroying is set first so callbacks
     * already running see it, and nulling the fields makes getConnectionStats return empty stats.
     */
    public void onDestroy() {
        destroying = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (spectatorConnectionConsumer != null)
            spectatorConnectionConsumer.disableCallbacks();
        if (spectatorConnection != null)
            spectatorConnection.invalidate();
        spectatorConnection = null;
        spectatorConnectionConsumer = null;
    }

    /**
     * Each callback ignores events after onDestroy and from any render view other than the current
     * one.
     */
    private IRenderView.IRenderCallback mSHCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceChanged(@NonNull IRenderView.ISurfaceHolder holder, int format, int w, int h) {
            if (destroying) return;

            if (holder.getRenderView() != mRenderView) {
                Log.e(tag, "onSurfaceChanged: unmatched render callback\n");
                return;
            }
            else {
                Log.e(tag, "cke:onSurfaceChanged witdth " + w + " height " + h);
            }

            // Example: with shouldWaitForResize true and a 1280x720 video, a 1280x720 surface
            // allows start() while a 1920x1080 one does not.
            mSurfaceWidth = w;
            mSurfaceHeight = h;
            boolean isValidState =  (mTargetState == STATE_PLAYING);
            boolean hasValidSize = !mRenderView.shouldWaitForResize() || (mVideoWidth == w && mVideoHeight == h);
            if (mMediaPlayer != null && isValidState && hasValidSize) {
                start();
            }
        }

        @Override
        public void onSurfaceCreated(@NonNull IRenderView.ISurfaceHolder holder, int width, int height) {
            if (destroying) return;

            if (holder.getRenderView() != mRenderView) {
                Log.e(tag, "cke:onSurfaceChanged width " + width + " height " + height);
                return;
            }
            Log.e(tag, "cke: onSurfaceCreated");

            // If a player already exists it is bound to the new surface; otherwise openVideo runs
            // and opens one if the SDP path has already arrived.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null)
                bindSurfaceHolder(mMediaPlayer, holder);
            else
                openVideo();
        }

        @Override
        public void onSurfaceDestroyed(@NonNull IRenderView.ISurfaceHolder holder) {
            if (destroying) return;

            if (holder.getRenderView() != mRenderView) {
                Log.e(tag, "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }
            Log.d(tag, "cke: onSurfaceDestroyed");

            // The holder is cleared so openVideo will not open against a dead surface.
            mSurfaceHolder = null;
            releaseWithoutStop();
        }
    };

    /**
     * Size and aspect ratio are read back from the player rather than the arguments; a zero width
     * or height is stored but not passed to the render view.
     */
    IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            mVideoSarNum = mp.getVideoSarNum();
            mVideoSarDen = mp.getVideoSarDen();
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                if (mRenderView != null) {
                    mRenderView.setVideoSize(mVideoWidth, mVideoHeight);
                    mRenderView.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);
                }
                // Asks for a new layout so the render view measures again with the new size.
                requestLayout();
            }
        }
    };

    IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mp) {
            // The aspect ratio is not read here; the values from an earlier size-changed event, or
            // zero, are passed on.
            mCurrentState = STATE_PREPARED;

            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            if (mVideoWidth != 0 && mVideoHeight != 0) {
                if (mRenderView != null) {
                    mRenderView.setVideoSize(mVideoWidth, mVideoHeight);
                    mRenderView.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);
                    boolean isValidState =  (mTargetState == STATE_PLAYING);
                    boolean hasValidSize =  !mRenderView.shouldWaitForResize() || (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight);
                    if (isValidState && hasValidSize) {
                        start();
                    }
                }
            } else {
                // We don't know the video size yet, but should start anyway.
                // The video size might be reported to us later.
                if (mTargetState == STATE_PLAYING) {
                    start();
                }
            }
        }
    };

    /**
     * Both states become PLAYBACK_COMPLETED, which isInPlaybackState still treats as playable.
     */
    IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
        }
    };

    /**
     * Only VIDEO_RENDERING_START reaches the event listener; every other code is only logged, and
     * true is returned for all of them.
     */
    IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.d(tag, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Log.d(tag, "MEDIA_INFO_VIDEO_RENDERING_START:");
                    if (videoViewEventListener != null)
                        videoViewEventListener.onStartVideoRendering();
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.d(tag, "MEDIA_INFO_BUFFERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.d(tag, "MEDIA_INFO_BUFFERING_END:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    Log.d(tag, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.d(tag, "MEDIA_INFO_BAD_INTERLEAVING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.d(tag, "MEDIA_INFO_NOT_SEEKABLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.d(tag, "MEDIA_INFO_METADATA_UPDATE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    Log.d(tag, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    Log.d(tag, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    Log.d(tag, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    Log.d(tag, "MEDIA_INFO_AUDIO_RENDERING_START:");
                    break;
            }
            return true;
        }
    };

    /**
     * Both states become ERROR and the code is logged; the player is not released here and no
     * event listener is told, and true marks the error as handled.
     */
    IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            Log.e(tag, "Error: " + framework_err + "," + impl_err);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;

            switch (framework_err) {
                case IMediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.d(tag, "MEDIA_ERROR_SERVER_DIED: " + impl_err);
                    break;
                case IjkMediaPlayer.MEDIA_ERROR_IO:
                    Log.d(tag, "MEDIA_ERROR_IO: " + impl_err);
                    break;
                case IjkMediaPlayer.MEDIA_ERROR_MALFORMED:
                    Log.d(tag, "MEDIA_ERROR_MALFORMED: " + impl_err);
                    break;
                case IjkMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.d(tag, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: " + impl_err);
                    break;
                case IjkMediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d(tag, "MEDIA_ERROR_TIMED_OUT: " + impl_err);
                    break;
                default:
                    Log.d(tag, "MEDIA_ERROR_UNKNOWN: " + impl_err);
                    break;
            }
            return true;
        }
    };

    /**
     * One instance per startPlayback; the connection calls it from its own threads, and each
     * callback returns early once it is disabled or the view is being destroyed.
     */
    private class SpectatorConnectionConsumerImpl implements SpectatorConnectionConsumer {
        private boolean connected;
        private final boolean extended_logging = false;
        private boolean callbacksDisabled;
        private int slot_id;
        private String tag;

        public SpectatorConnectionConsumerImpl() {
            connected = false;
            callbacksDisabled = false;
            this.slot_id = -1;
            // With the default slot the tag reads "SpectatorConnectionConsumerImpl-Slot--1".
            this.tag = this.getClass().getSimpleName() + "-Slot-" + this.slot_id;
        }

        public void setSlotId(int slot_id) {
            this.slot_id = slot_id;
            this.tag = this.getClass().getSimpleName() + "-Slot-" + this.slot_id;
        }

        @Override
        public IjkMediaPlayer getMediaPlayer() {
            // Gives the view's current player, which may be null or replaced by a reopen.
            return getIjkMediaPlayer();
        }

        @Override
        public Context getContext() { return VideoView.this.getContext(); }

        @Override
        public void onConnecting(final ConnectionType type) {
            Log.d(this.tag, "onConnecting");
            if (callbacksDisabled || destroying) {
                Log.d(this.tag, "callbacks disabled - return");
                return;
            }
            if (videoViewEventListener != null)
                VideoView.this.videoViewEventListener.onConnecting(type);
        }

        @Override
        public synchronized void onReceivedSdpFile(final File sdp_file) {
            Log.d(this.tag, "onReceivedSdpFile");
            if (sdp_file == null) {
                Log.e(this.tag, "onReceivedSdpFile: received null sdp file");
            }
            if (destroying) {
                return;
            }
            if (callbacksDisabled) {
                Log.d(this.tag, "callbacks disabled - return");
                return;
            }

            try {
                // A plain path parses to a Uri without a scheme, and its toString gives the path
                // back for setDataSource in openVideo.
                mUri = Uri.parse(sdp_file.getAbsolutePath());
            } catch (Exception e) {
                Log.e(this.tag, "could not open sdp file", e);
                mUri = null;
            }
        }

        @Override
        public synchronized void onConnected(ConnectionType type) {
            Log.d(this.tag, "onConnected");
            if (callbacksDisabled || destroying) {
                Log.d(this.tag, "callbacks disabled - return");
                return;
            }
            // Marks the consumer connected so onObservedError may reopen the player.
            this.connected = true;

            if (type == ConnectionType.VIDEO) {
                if (VideoView.this.mUri != null) {
                    VideoView.this.setVideoURI(mUri);
                } else {
                    Log.e(this.tag, "Error: uri null");
                }
            }

            if (videoViewEventListener != null)
                videoViewEventListener.onConnected(type);
        }

        @Override
        public void onDisconnected(final ConnectionType type) {
            Log.d(this.tag, "onDisconnected");
            if (callbacksDisabled || destroying) {
                Log.d(this.tag, "callbacks disabled - return");
                return;
            }
            // Cleared so observed errors no longer reopen the player after a disconnect.
            connected = false;

            if (videoViewEventListener != null)
                videoViewEventListener.onDisconnected(type);
        }

        @Override
        public void onConnectionError(final ConnectionType type, final AbstractEVOException error) {
            Log.d(this.tag, "onConnectionError - " + error.getMessage());
            if (callbacksDisabled || destroying) {
                Log.d(this.tag, "callbacks disabled - return");
                return;
            }
            if (videoViewEventListener != null)
                videoViewEventListener.onConnectionError(type, error);
        }

        @Override
        public void onObservedError(ConnectionType type, ConnectionErrorObserver.ErrorType error) {
            if (callbacksDisabled || destroying) {
                return;
            }
            if (error == ConnectionErrorObserver.ErrorType.NO_FRAMES) {
                Log.e(this.tag, "onObservedError: NO_FRAMES, connected: " + connected);
                if (connected) {
                    // re-init player
                    VideoView.this.setVideoURI(mUri);
                }
            }
            else if (error == ConnectionErrorObserver.ErrorType.AV_DESYNC)
            {
                Log.e(this.tag, "onObservedError: AV_DESYNC, connected: " + connected);
                if (connected) {
                    // re-init player
                    VideoView.this.setVideoURI(mUri);
                }
            }
        }

        /**
         * One-way: nothing here enables callbacks again, so startPlayback makes a new consumer
         * instead.
         */
        private void disableCallbacks() {
            callbacksDisabled = true;
        }
    }
}
