/*
 * A FrameLayout that shows one slot's live camera video as either a flat VideoView or a 360
 * VideoView360, layered under a loading indicator, a HUD and an optional WebView overlay whose
 * address comes from the camera. Callers pick a layout with compose360Mode, composeNormalMode or
 * composeCapacityReachedMode, and each of these first strips the child layers through
 * removeAllSlotViews and then adds them back in z-order. Playback is swapped in two stages: the
 * prepare methods start a second view on the camera stored by setEvoInfo, and the commit methods
 * make that view live and stop the old one. The shared camInfo, evo, audioEnabled and videoQuality
 * fields drive stream choice in the connect and prepare helpers, while onDestroy sets destroying
 * so that compose360Mode and the tasks posted by commitVideoView360 return early.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.coresdk.model.SpectatorStream;
import com.zentebex.evo.android.playersdk.player.util.VideoViewParameters;
import com.zentebex.evo.android.playersdk.player.view.DefaultHudView;
import com.zentebex.evo.android.playersdk.player.view.DefaultLoadingIndicatorView;
import com.zentebex.evo.android.playersdk.player.view.VideoView;
import com.zentebex.evo.android.playersdk.player.view.VideoView360;

import java.util.List;

/**
 * View container for videos coming from a slot
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SlotView extends FrameLayout {
    private static final String TAG = "SlotView";
    // Minimum gap, in uptime milliseconds, between accepted taps on the display-mode and
    // projection-mode buttons. Both click listeners compare against the same timestamp, so a tap
    // accepted on either button blocks both buttons for the next second.
    private final long MIN_TIME_BETWEEN_MODE_CHANGES = 1000;
    private final Handler handler = new Handler();
    private DefaultHudView hudView;

    // Address last loaded into webView, or an empty string after the overlay was cleared.
    // updateWebView compares it with the camera's overlay address so that the same page is not
    // loaded again.
    private String current_url;
    private VideoView videoView;
    private VideoView360 videoView360;
    private EVO evo;
    // Set only by onDestroy and never reset. compose360Mode and the runnables posted by
    // commitVideoView360 check it and do nothing once it is true.
    private boolean destroying;
    // Holder created once in initialize. Its camera is written by setEvoInfo and read by every
    // connect and prepare helper, by the overlay logic, and by the name check that picks the 360
    // projection.
    private MCamInfo camInfo;
    private FailedSlotView failedSlotView;
    // Set from outside through setCurView. connectSDcam posts the HUD name update through this
    // view, so it has to be set before startVideoView or startVideoView360 runs.
    private View curView;
    private View curViewMain;
    private Mode mode;
    private VideoQuality videoQuality;
    private boolean audioEnabled;
    private VideoViewParameters videoViewParameters;
    // Handed to the event listeners of live and preparing views. behaviorMainSlot goes only to the
    // listener that prepareVideoMainView360 installs.
    private Slot.FsmState behavior;
    private Slot.FsmState behaviorMainSlot;
    private WebView webView;
    private WebViewClient client;
    // Wraps the constructor context. onConfigurationChanged2 swaps its base, so views later built
    // with this wrapper see the new base context.
    private MutableContextWrapper context;
    // Uptime of the last accepted mode-button tap. Because it starts at 0, the first tap is
    // accepted once uptime exceeds 1000 ms.
    private long lastTimeStampDisplayModeOnClick;
    // Both flags are flipped before their new state is applied. compose360Mode and
    // commitVideoView360 preset projectionModeSphereEnabled to the opposite of the wanted state so
    // that toggleProjectionMode lands on that state.
    private boolean projectionModeSphereEnabled;
    private boolean displayModeGlassEnabled;
    private String tag;
    private MyGestureListener gestureListener;
    private GestureDetectorCompat mDetector;
    private DefaultLoadingIndicatorView loadingIndicatorView;
    // Inflated once in initialize. prepareVideoView360 shows it only for cameras whose name
    // contains "360", and the commit and remove paths detach it again.
    private View preparingView;
    private VideoView prepVideoView;
    private VideoView360 prepVideoView360;
    // Always this view. It is the argument passed to the fullscreen listener on a double tap.
    private View fullscreenView;
    private boolean playing;
    private int slot_number;
    // Created in initialize and handed to the HUD by the toggle methods. onDestroy clears them.
    _DisplayModeOnClickListener displayModeOnClickListener;
    _ProjectionModeOnClickListener projectionModeOnClickListener;
    private OnClickListener fullScreenOnClickListener;
    // Gate checked by updateWebView. enableWebView (called from compose360Mode) sets it, and
    // disableWebView clears it in the other compose methods.
    boolean isWebViewEnabled;

    // Only this constructor sets slot_number, tag, audio off and SD quality. The attribute
    // constructors keep Java defaults: slot 0, tag null, audioEnabled false and videoQuality null.
    public SlotView(@NonNull Context context,
                    int slot_number) {
        super(context);
        this.initialize(context, Mode.MODE_NORMAL);
        audioEnabled = false;
        videoQuality = VideoQuality.VIDEO_SD;
        this.slot_number = slot_number;
        this.tag = "Slot-" + slot_number;
    }

    public SlotView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initialize(context, Mode.MODE_NORMAL);
    }

    public SlotView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize(context, Mode.MODE_NORMAL);
    }

    // Tears the slot down in place: it destroys both live video views, detaches the WebView
    // listeners, resets the HUD buttons, destroys the HUD and drops references. Afterwards hudView
    // and context are null, so only the paths guarded by destroying stay usable.
    public void onDestroy() {
        this.destroying = true;
        if (this.videoView != null) {
            this.videoView.onDestroy();
            this.videoView = null;
        }

        if (this.videoView360 != null) {
            this.videoView360.onDestroy();
            this.videoView360 = null;
        }

        this.failedSlotView = null;
        if (this.webView != null) {
            this.webView.setOnTouchListener(null);
            this.webView.setOnClickListener(null);
        }
        this.webView = null;
        this.gestureListener = null;
        this.curView = null;
        // These three calls go through hudView, so they must run before hudView is destroyed and
        // cleared below.
        this.disableProjectionModeButton();
        this.disableArrowButtons();
        this.disableDisplayModeButton();
        if (this.hudView != null) {
            this.hudView.onDestroy();
        }
        this.hudView = null;
        this.loadingIndicatorView = null;
        this.behavior = null;
        this.curViewMain = null;
        this.fullscreenView = null;
        this.displayModeOnClickListener = null;
        this.projectionModeOnClickListener = null;
        this.fullScreenOnClickListener = null;
        this.context = null;
    }

    public void setVideoViewParameters(VideoViewParameters videoViewParameters) {
        this.videoViewParameters = videoViewParameters;
    }

    public void setBehavior(Slot.FsmState behavior) {
        this.behavior = behavior;
    }

    public void setBehaviorForMainSlot(Slot.FsmState behaviorMainSlot) {
        this.behaviorMainSlot = behaviorMainSlot;
    }

    // Applies the setting to the 360 view when one exists, otherwise to the flat view. The stored
    // flag also decides, at the next connect or prepare, whether an audio stream is requested and
    // whether the view starts muted.
    public void setAudioEnabled(boolean audioEnabled) {
        if(this.videoView360 != null) {
            if (audioEnabled) this.videoView360.unmute(); else this.videoView360.mute();
        }
        else if (this.videoView != null) {
            if (audioEnabled) this.videoView.unmute(); else this.videoView.mute();
        }
        this.audioEnabled = audioEnabled;
    }

    // Stored only. It takes effect at the next connect or prepare call and does not restart a
    // running stream.
    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    // Only the 360 view is forwarded the pause. The flat view is not told.
    public void onPause(Context context) {
        if (this.videoView360 != null) {
            this.videoView360.onPause(context);
        }
    }

    // The wrapper is rebased before the config is forwarded, so this.context must still be set,
    // which means the call has to come before onDestroy.
    public void onConfigurationChanged2(Context context, Configuration config) {
        this.context.setBaseContext(context);
        if (this.videoView360 != null) {
            this.videoView360.onConfigurationChanged2(context, config);
        }
    }

    void setCurView(View v) {
        this.curView = v;
    }

    public void onResume(Context context) {
        if (videoView360 != null) {
            videoView360.onResume(context);
        }
    }

    // Stores the SDK handle and the camera, then refreshes the overlay. The overlay changes only
    // if it is enabled.
    public void setEvoInfo(EVO evo, SpectatorCamera camera) {
        this.evo = evo;
        this.camInfo.camera = camera;
        this.updateWebView();
    }

    public EVO getEvoInfo() {
        return this.evo;
    }

    public void enableWebView()
    {
        this.isWebViewEnabled = true;
        this.updateWebView();
    }

    // Has three outcomes. If the overlay is enabled and the camera has a non-empty overlay
    // address, the WebView is created or re-attached on the main looper and the address is loaded
    // when it changed. If it is enabled but the address is null or empty, a posted task blanks and
    // detaches the overlay. If it is disabled or there is no camera, a posted task blanks, hides
    // and detaches it. Example: with current_url "a" and overlay "a", nothing reloads and the view
    // is only re-added if it was detached.
    public void updateWebView() {
        if (this.isWebViewEnabled == true && this.camInfo.camera != null) {

            final String overlay_url = this.camInfo.camera.getOverlayURL();

            if (overlay_url != null && !overlay_url.contentEquals("")) {
                // Posting to the main looper lets this method be called from any thread, because
                // the WebView is built and attached on the UI thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override @SuppressLint({"SetJavaScriptEnabled","ClickableViewAccessibility"})
                    public void run() {
                        try {
                            if (webView == null) {
                                webView = new WebView(context) {
                                    @Override
                                    public boolean onTouchEvent(MotionEvent event) {
                                        SmlLogger.v(TAG,"touchEvent WebView");
                                        return super.onTouchEvent(event);
                                    }
                                };

                                // Returning true stops the WebView from loading navigations
                                // itself, so links inside the overlay do not move it off the
                                // overlay page.
                                client = new WebViewClient() {

                                    @Override
                                    public boolean shouldOverrideUrlLoading (WebView view,
                                                                             String url){
                                        return true;
                                    }

                                };
                                // The margins inset the overlay by 250 px left and right and 50 px
                                // top and bottom.
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                params.setMargins(250, 50, 250, 50);
                                webView.setLayoutParams(params);
                                webView.setWebChromeClient(new WebChromeClient());
                                webView.setWebViewClient(client);
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.setBackgroundColor(Color.TRANSPARENT);
                                webView.setEnabled(false);

                                // A freshly built WebView has no URL yet, so getUrl gives null and
                                // the first pass always loads the overlay.
                                current_url = webView.getUrl();
                                webView.setVisibility(VISIBLE);

                                if (current_url == null || !overlay_url.contentEquals(current_url)) {
                                    webView.loadUrl(overlay_url);
                                    current_url = overlay_url;
                                }

                                // The click and touch listeners only log hit-test results. The
                                // touch listener returns false so the WebView still handles the
                                // event.
                                webView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                                        Log.i(TAG,
                                                "getExtra 2 = " + hr.getExtra() + "\t\t Type=" + hr.getType());
                                    }
                                });

                                webView.setOnTouchListener(new OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                                        Log.i(TAG,
                                                "getExtra 3 = " + hr.getExtra() + "\t\t Type=" + hr.getType());
                                        return false;
                                    }
                                });

                                // addView fails for a view that already has a parent, so the child
                                // index is checked first.
                                if (indexOfChild(webView) == -1) {
                                    addView(webView, params);
                                }

                            } else {
                                // An existing WebView is re-attached and shown here, and loads the
                                // overlay when the address differs.
                                if (current_url == null || !overlay_url.contentEquals(current_url)) {
                                    webView.loadUrl(overlay_url);
                                    current_url = overlay_url;
                                }
                                if (indexOfChild(webView) == -1) {
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                    params.setMargins(250, 50, 250, 50);
                                    addView(webView, params);
                                }
                                webView.setVisibility(VISIBLE);
                            }
                        } catch (Exception e)
                        {
                            SmlLogger.e(TAG,"exception in updateWebView",e);
                        }
                    }});

            }

            // Blanks the page and sets current_url to an empty string, so a later non-empty
            // address is treated as new and loaded.
            if (overlay_url == null || overlay_url.contentEquals("")) {

                this.post(new Runnable() {

                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.loadData("", "text/html", null);
                            current_url = "";
                            removeView(webView);
                        }
                    }

                });

            }
        }
        else
        {
            if (webView != null)
            {
                // webView is read when the task runs on the UI thread, not when it is posted.
                post(new Runnable() {

                    public void run() {
                        webView.loadData("", "text/html", null);
                        current_url = "";
                        webView.setVisibility(GONE);
                        removeView(webView);
                    }
                });

            }
        }
    }

    // Only clears the flag. An overlay that is already attached stays until updateWebView or
    // removeAllSlotViews removes it.
    public void disableWebView()
    {
        isWebViewEnabled = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initialize(Context context, Mode mode) {
        displayModeOnClickListener = new _DisplayModeOnClickListener();
        projectionModeOnClickListener = new _ProjectionModeOnClickListener();
        this.context = new MutableContextWrapper(context);
        this.camInfo = new MCamInfo();
        this.mode = mode;
        this.hudView = new DefaultHudView(context);
        this.hudView.enableStatisticsOverlay(false);
        this.loadingIndicatorView = new DefaultLoadingIndicatorView(context);

        this.gestureListener = new MyGestureListener();
        // Touches reach this detector through onTouchEvent. The double-tap listener set below is
        // what makes onDoubleTapEvent fire.
        this.mDetector = new GestureDetectorCompat(this.getContext(), gestureListener);
        // Set the gesture detector as the double tap
        // listener.
        this.mDetector.setOnDoubleTapListener(gestureListener);

        this.fullscreenView = this;
        this.playing = false;
        this.destroying = false;

        this.preparingView = View.inflate(context, R.layout.preparing_360, null);
    }

    // Detaches every layer this class attaches except prepVideoView, but keeps the references so
    // the compose methods can add the same views again. removeView on a view that is not a child
    // does nothing.
    public void removeAllSlotViews() {


        if (this.videoView != null) {
            this.videoView.setVisibility(GONE);
            removeView(this.videoView);
        }

        if (this.videoView360 != null) {
            this.videoView360.setVisibility(GONE);
            removeView(this.videoView360);
        }

        if (this.webView != null) {
            webView.setVisibility(GONE);
            removeView(this.webView);
        }

        if (this.prepVideoView360 != null)
        {
            removeView(this.prepVideoView360);
        }

        if (this.failedSlotView != null) {
            removeView(this.failedSlotView);
        }

        removeView(this.hudView);
        removeView(this.loadingIndicatorView);

        if (this.preparingView != null) {
            removeView(this.preparingView);
        }
    }


    // Builds a fresh VideoView360 on each call after dropping the previous one's connections, then
    // stacks, from the bottom up, the 360 video, the loading indicator, the HUD and the overlay
    // that enableWebView adds. It does not start a stream; startVideoView360 does. The early
    // returns leave the slot empty because removeAllSlotViews has already run.
    public void compose360Mode() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.removeAllSlotViews();

        if (this.destroying) {
            return;
        }

        if (this.camInfo.camera == null) {
            SmlLogger.e(this.tag, "trying to compose360Mode with a null camera");
            return;
        }

        if (this.videoView360 != null) {
            this.videoView360.invalidateConnections();
        }

        this.videoView360 = new VideoView360(this.context);
        this.videoView360.setSlotId(this.slot_number);
        this.videoView360.setLensDistance(60);
        this.videoView360.setVisibility(VISIBLE);

        // The camera name picks the starting projection. For a name such as "Cam 360", the flag is
        // preset to false, the toggle flips it to true, and the result is SPHERE with the PANEL
        // button. Any other name gives PLANE_FULL with the PANORAMA button. Both paths reset the
        // display to NORMAL.
        if(camInfo.camera.getName().contains("360"))
        {
            projectionModeSphereEnabled=false;
            toggleProjectionMode(null);
        }
        else
        {
            projectionModeSphereEnabled=true;
            toggleProjectionMode(null);
        }

        addView(videoView360, params);

        addView(this.loadingIndicatorView, params);
        addView(this.hudView, params);
        this.enableWebView();
        this.invalidate();
    }

    // Shows only the failure view with the capacity-reached text, and the failure view is reused
    // across calls. The video views are detached by removeAllSlotViews but are not stopped here.
    public void composeCapacityReachedMode() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.removeAllSlotViews();
        this.disableWebView();
        if (failedSlotView == null) {
            failedSlotView = new FailedSlotView(this.context);
        }

        String reason = getResources().getString(R.string.capacity_reached);
        failedSlotView.setFailedReasonString(reason);
        failedSlotView.setVisibility(View.VISIBLE);
        addView(failedSlotView);
        this.invalidate();
    }

    // Pauses the 360 view and drops its connections while keeping the field. It reuses or creates
    // the flat view, resets the HUD buttons to their defaults with no listeners, and stacks the
    // video, the loading indicator and the HUD.
    public void composeNormalMode() {
        this.removeAllSlotViews();
        this.disableWebView();

        if (this.videoView360 != null) {
            this.videoView360.onPause(context);
            this.videoView360.invalidateConnections();
        }

        FrameLayout.LayoutParams params;
        if (videoView == null) {
            videoView = new VideoView(this.context);
            videoView.setSlotId(this.slot_number);
        }
        this.disableProjectionModeButton();
        this.disableArrowButtons();
        this.disableDisplayModeButton();

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The flat video stays hidden until makeVisible posts VISIBLE.
        videoView.setVisibility(INVISIBLE);
        addView(videoView, params);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(loadingIndicatorView, params);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(hudView, params);

        this.invalidate();
    }

    public void makeVisible() {

        // Posted so that callers on any thread can use it. videoView is null-checked when the task
        // runs.
        post(new Runnable() {
            public void run() {
                if(videoView != null)
                videoView.setVisibility(View.VISIBLE);
            }
        });

    }

    // Needs composeNormalMode to have created videoView first. It sets the loading activity to
    // connecting, then starts the stream through connectSDcam.
    public void startVideoView() {
        videoView.setVideoViewParameters(videoViewParameters);
        loadingIndicatorView.setCurrentActivity(DefaultLoadingIndicatorView.CurrentActivity.connecting_to_evo);
        connectSDcam(this.videoView, this.hudView, this.loadingIndicatorView);
    }


    // Creates a new flat view that is not attached and starts it through prepareSDcam.
    // commitVideoView later makes it live.
    public void prepareVideoView() {
        this.prepVideoView = new VideoView(this.context);
        this.prepVideoView.setSlotId(this.slot_number);
        prepareSDcam(this.prepVideoView);

    }

    // Replaces any earlier prepared 360 view by dropping its connections, stopping it and
    // detaching it along with preparingView. It then adds the new view and starts it.
    public void prepareVideoView360() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if(this.prepVideoView360 != null)
        {
            this.prepVideoView360.invalidateConnections();
            this.prepVideoView360.stopPlayback();
            removeView(this.prepVideoView360);
            removeView(this.preparingView);
        }
        this.prepVideoView360 = new VideoView360(this.getContext());
        this.prepVideoView360.setVisibility(View.VISIBLE);
        // Index 0 is the bottom of the z-order, so the prepared view sits beneath every existing
        // layer, including the live video.
        addView(prepVideoView360, 0,params);
        this.prepVideoView360.setSlotId(this.slot_number);
        this.prepareSDcam(this.prepVideoView360);

            if (this.preparingView != null && this.camInfo.camera != null)
            {
                if (this.camInfo.camera.getName().contains("360"))
                {
                    addView(this.preparingView);
                }
            }

    }

    // Starts playback again on the existing prepVideoView360 with the main-slot listener, so
    // prepareVideoView360 must have created that view first.
    public void prepareVideoMainView360() {
        prepareSDcamFormainView(this.prepVideoView360);

    }

    // prepVideoView becomes the live view: the old one is detached, composeNormalMode attaches the
    // new one, and the old one is then stopped. videoView must be non-null on entry. prepVideoView
    // still references the same instance afterwards.
    public void commitVideoView() {
        VideoView oldVideoView = videoView;
        this.videoView = this.prepVideoView;
        removeView(oldVideoView);
        this.composeNormalMode();
        oldVideoView.stopPlayback();
    }

    // Swaps the prepared 360 view in as the live one. It drops the connections of the old 360
    // view, then stops and detaches it, drops the connections of the flat view, and gives the
    // prepared view the primary listener. The prepared view is already attached at index 0, so it
    // is not added again. camInfo.camera must be non-null.
    public void commitVideoView360()
    {
        VideoView oldVideoView = this.videoView;
        if (this.videoView360!= null)
        {
            this.videoView360.invalidateConnections();
            this.videoView360.stopPlayback();
            this.removeView(videoView360);
        }
        if (oldVideoView!= null)
        {
            oldVideoView.invalidateConnections();
        }

        // prepVideoView360 still references the same instance after this assignment.
        this.videoView360 = this.prepVideoView360;
        this.videoView360.setVideoViewEventListener(new VideoEventListenerPrimary(this.behavior, this.hudView, this.loadingIndicatorView, this.videoView360));

        // The HUD switch runs on the UI thread. It hides the loading indicator and starts
        // observing the new live view.
        this.post(new Runnable() {
            public void run() {
                if (SlotView.this.destroying) {
                    return;
                }
                SlotView.this.loadingIndicatorView.setVisibility(View.GONE);
                SlotView.this.hudView.startObservingVideoView(SlotView.this.videoView360);
                SlotView.this.hudView.enableConnectionTypeIndicator(true);
            }
        });


        // Same name-based projection choice as in compose360Mode.
        if(this.camInfo.camera.getName().contains("360"))
        {
            this.projectionModeSphereEnabled=false;
            toggleProjectionMode(null);
        }
        else
        {
            this.projectionModeSphereEnabled=true;
            toggleProjectionMode(null);
        }


        // Runs 3000 ms later. It stops and detaches whatever videoView holds at that moment and
        // removes preparingView, so the old flat view stays attached until then.
        this.postDelayed(new Runnable() {
            public void run() {
                if (SlotView.this.destroying) {
                    return;
                }
                if (SlotView.this.videoView != null) {
                    SlotView.this.videoView.stopPlayback();
                    removeView(videoView);
                }

                if (SlotView.this.preparingView != null) {
                    removeView(preparingView);
                }
                SlotView.this.loadingIndicatorView.setVisibility(View.GONE);
            }
        }, 3000);
    }

    // Needs compose360Mode to have created videoView360 first. Unlike startVideoView, it does not
    // set the loading activity.
    public void startVideoView360() {

        Log.i("cke:","start 360 View" + videoView360);
        videoView360.setVideoViewParameters(videoViewParameters);
        this.connectSDcam(this.videoView360, this.hudView, loadingIndicatorView);
    }

    // Mutes before stopping and stops the HUD statistics. The flat view stays attached and
    // referenced.
    public void stopNormalView() {
        if (videoView != null) {
            videoView.mute();
            videoView.stopPlayback();
        }
        hudView.stopObservingStatistics();
        playing = false;
    }

    public void stopNormalPrepView() {
        if (prepVideoView != null) {
            prepVideoView.mute();
            prepVideoView.stopPlayback();
        }
    }

    // The parameter shadows the videoView field, so the posted removal detaches the 360 view
    // passed in, not the flat view. Stopping happens at once, while removal waits for the UI
    // thread.
    private void stopVideoView360(VideoView360 videoView) {
        if (videoView != null) {
            videoView.mute();
            videoView.stopPlayback();
            if (videoView !=null) {
                SlotView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        removeView(videoView);
                    }
                });
            }
        }
        else
        {
            Log.i(this.tag,"video view now 360 View" + videoView360);
        }
    }

    // Stops both the live and the prepared 360 views and schedules their removal. Only the live
    // reference is cleared, so prepVideoView360 still points at its stopped view afterwards.
    public void stop360View() {
        stopVideoView360(videoView360);
        videoView360 = null;
        if (prepVideoView360 != null) {
            stopVideoView360(prepVideoView360);
            videoView360 = null;
        }
        hudView.stopObservingStatistics();
        playing = false;
    }

    // Stops the prepared 360 view without detaching it or clearing the reference.
    public void stop360PrepView() {
        if (prepVideoView360 != null) {
            prepVideoView360.mute();
            prepVideoView360.stopPlayback();
        }
    }


    public void setStreamNameOnClickListener(DefaultHudView.StreamNameOnClickListener streamNameOnClickListener)
    {
        hudView.setStreamNameClickListener(streamNameOnClickListener);
    }

    // Picks the streams and starts live playback. HD takes encoder stream 0. SD and any other
    // quality take index 1 when there are at least two encoder streams, and 0 otherwise. Example:
    // with 3 streams SD uses index 1, and with 1 stream it uses index 0. Audio is the first audio
    // stream, and only when audio is enabled. If evo is null, the HUD name update is still posted
    // but playback does not start.
    private void connectSDcam(final VideoView videoView, final DefaultHudView curHudView, final DefaultLoadingIndicatorView loadingView) {
        final SpectatorCamera camera = this.camInfo.camera;
    
        if (camera == null) {
            return;
        }

        List<SpectatorStream> encoderStreams = camera.getEncoderStreams();
        List<SpectatorStream> lAudioStreams = camera.getAudioStreams();
        SpectatorStream audioStream = null;
        if (this.audioEnabled && lAudioStreams != null && lAudioStreams.size() > 0) {
            audioStream = lAudioStreams.get(0);
        }
        SpectatorStream stream = null;

        int rqtyLevel;
        if (encoderStreams.size() > 1) {
            rqtyLevel = 1;
        } else {
            rqtyLevel = 0;
        }

        switch (this.videoQuality) {
            case VIDEO_HD: {
                stream = encoderStreams.get(0);
                break;
            }
            case VIDEO_SD: {
                stream = encoderStreams.get(rqtyLevel);
                break;
            }
            default: {
                stream = encoderStreams.get(rqtyLevel);
            }
        }

        if (!this.audioEnabled) {
            videoView.mute();
        }

        // Live views use 15 for both the reconnect and receive-timeout values, while the prepare
        // helpers use 60 and 5.
        videoView.setConnectionAutomaticReconnect(true, 15);
        videoView.setConnectionReceiveTimeout(15);

        if (this.curView == null)
        {
            Log.e(TAG,"curCiew Is zero");
        }

        this.curView.post(new Runnable() {
            @Override
            public void run() {
                curHudView.setTag(camInfo);
                curHudView.setStreamName(camera.getName());
            }});

        if (this.evo == null)
        {
            Log.e("foo", "EVO is null");
            return;
        }

        SmlLogger.v(this.tag,"start playback");
        // The listener is attached after startPlayback, and playing is set only on this path,
        // never on the early returns.
        videoView.startPlayback(this.evo, camera, stream, audioStream);
        videoView.setVideoViewEventListener(new VideoEventListenerPrimary(this.behavior, curHudView, loadingView, videoView));
        playing = true;
    }

    // Same shape as connectSDcam, but SD and any other quality always take encoder stream 1, so
    // the camera needs at least two encoder streams. It attaches the preparing listener and never
    // touches the HUD.
    private void prepareSDcam(VideoView videoView) {
        SpectatorCamera camera = this.camInfo.camera;

        if (camera == null) {
            return;
        }

        List<SpectatorStream> encoderStreams = camera.getEncoderStreams();
        List<SpectatorStream> lAudioStreams = camera.getAudioStreams();
        SpectatorStream audioStream = null;
        if (this.audioEnabled && lAudioStreams != null && lAudioStreams.size() > 0) {
            audioStream = lAudioStreams.get(0);
        }
        SpectatorStream stream = null;
        switch (this.videoQuality) {
            case VIDEO_HD: {
                stream = encoderStreams.get(0);
                break;
            }
            case VIDEO_SD: {
                stream = encoderStreams.get(1);
                break;
            }
            default: {
                stream = encoderStreams.get(1);
            }
        }

        if (!this.audioEnabled) {
            videoView.mute();
        }

        videoView.setConnectionAutomaticReconnect(true, 60);
        videoView.setConnectionReceiveTimeout(5);

        if (this.evo == null)
        {
            Log.e("foo", "EVO is null");
            return;
        }
        videoView.startPlayback(this.evo, camera, stream, audioStream);
        videoView.setVideoViewEventListener(new VideoEventListenerPreparing(this.behavior));

        this.playing = true;
    }

    // Identical to prepareSDcam except that the listener is built with behaviorMainSlot.
    private void prepareSDcamFormainView(VideoView videoView) {
        SpectatorCamera camera = this.camInfo.camera;

        if (camera == null) {
            return;
        }

        List<SpectatorStream> encoderStreams = camera.getEncoderStreams();
        List<SpectatorStream> lAudioStreams = camera.getAudioStreams();
        SpectatorStream audioStream = null;
        if (this.audioEnabled && lAudioStreams != null && lAudioStreams.size() > 0) {
            audioStream = lAudioStreams.get(0);
        }
        SpectatorStream stream = null;
        switch (this.videoQuality) {
            case VIDEO_HD: {
                stream = encoderStreams.get(0);
                break;
            }
            case VIDEO_SD: {
                stream = encoderStreams.get(1);
                break;
            }
            default: {
                stream = encoderStreams.get(1);
            }
        }

        if (!this.audioEnabled) {
            videoView.mute();
        }

        videoView.setConnectionAutomaticReconnect(true, 60);
        videoView.setConnectionReceiveTimeout(5);

        if (this.evo == null)
        {
            Log.e("foo", "EVO is null");
            return;
        }
        videoView.startPlayback(this.evo, camera, stream, audioStream);
        videoView.setVideoViewEventListener(new VideoEventListenerPreparingMainView(this.behaviorMainSlot));

        this.playing = true;
    }

    // The stored listener also serves double taps, so a double tap on the slot triggers the same
    // action as the HUD button.
    public void enableFullscreenButton(DefaultHudView.FullscreenButtonState fullscreenButtonState, OnClickListener fullscreenOnClickListener) {
        this.fullScreenOnClickListener = fullscreenOnClickListener;
        this.hudView.enableFullscreenButton(fullscreenButtonState, fullscreenOnClickListener);
    }

    // Only replaces the listener used on double tap, and passing null stops double taps from doing
    // anything. The HUD button itself is left unchanged.
    public void disableFullscreenButton(OnClickListener fullscreenOnClickListener) {
        this.fullScreenOnClickListener = fullscreenOnClickListener;
    }

    public void changeToNextVideo(View.OnClickListener nextOnClickListener)
    {
        hudView.changeToNextVideo(nextOnClickListener);
    }

    public void changeToPreviousVideo(View.OnClickListener previousOnClickListener)
    {
        hudView.changeToPreviousVideo(previousOnClickListener);
    }

    // Null listeners reset both arrow buttons in the HUD.
    public void disableArrowButtons()
    {
        hudView.changeToNextVideo(null);
        hudView.changeToPreviousVideo(null);
    }

    // Resets the projection button to PANEL with no listener.
    public void disableProjectionModeButton() {
        hudView.enableProjectionModeButton(DefaultHudView.PanelButtonState.PANEL, null);
    }

    // Resets the display button to NORMAL with no listener.
    public void disableDisplayModeButton() {
        hudView.enableDisplayModeButton(DefaultHudView.DisplayModeButtonState.NORMAL, null);
    }

    // Flips the sphere flag and applies it to videoView360, which must exist. The HUD always gets
    // this class's own listeners, never the argument. Both branches set the display to NORMAL and
    // clear the glass flag, so after any projection toggle the display button offers GLASS. Only
    // the sphere branch sets the interactive mode.
    public void toggleProjectionMode(final View.OnClickListener projectionOnClickListener) {

        this.projectionModeSphereEnabled = this.projectionModeSphereEnabled  ? false : true;

        if (this.projectionModeSphereEnabled) {
            videoView360.setProjectionMode(VideoView360.ProjectionMode.SPHERE);
            videoView360.setInteractiveMode(VideoView360.InteractiveMode.MOTION_WITH_TOUCH);
            videoView360.setDisplayMode(VideoView360.DisplayMode.NORMAL);
            videoView360.setAntiDistortionEnabled(false);
            hudView.enableDisplayModeButton(DefaultHudView.DisplayModeButtonState.GLASS, displayModeOnClickListener);
            hudView.enableProjectionModeButton(DefaultHudView.PanelButtonState.PANEL, projectionModeOnClickListener);
            this.displayModeGlassEnabled = false;

        } else {
            videoView360.setProjectionMode(VideoView360.ProjectionMode.PLANE_FULL);
            videoView360.setDisplayMode(VideoView360.DisplayMode.NORMAL);
            videoView360.setAntiDistortionEnabled(false);
            hudView.enableDisplayModeButton(DefaultHudView.DisplayModeButtonState.GLASS, displayModeOnClickListener);
            hudView.enableProjectionModeButton(DefaultHudView.PanelButtonState.PANORAMA, projectionModeOnClickListener);
            this.displayModeGlassEnabled = false;

        }
    }

    // Entering glass forces SPHERE with anti-distortion and sets the sphere flag, so the next
    // projection toggle goes to PLANE_FULL. Leaving glass forces PLANE_FULL and clears the flag,
    // so the next projection toggle goes to SPHERE.
    public void toggleDisplayMode(View.OnClickListener displayOnClickListener) {
        SmlLogger.v(TAG,"toggleDisplayMode");
        this.displayModeGlassEnabled = this.displayModeGlassEnabled  ? false : true;

        if (this.displayModeGlassEnabled) {
            videoView360.setProjectionMode(VideoView360.ProjectionMode.SPHERE);
            videoView360.setDisplayMode(VideoView360.DisplayMode.GLASS);
            videoView360.setInteractiveMode(VideoView360.InteractiveMode.MOTION_WITH_TOUCH);
            videoView360.setAntiDistortionEnabled(true);
            hudView.enableDisplayModeButton(DefaultHudView.DisplayModeButtonState.NORMAL, displayModeOnClickListener);
            hudView.enableProjectionModeButton(DefaultHudView.PanelButtonState.PANEL, projectionModeOnClickListener);
            this.projectionModeSphereEnabled = true;
        } else {
            videoView360.setDisplayMode(VideoView360.DisplayMode.NORMAL);
            videoView360.setProjectionMode(VideoView360.ProjectionMode.PLANE_FULL);
            videoView360.setInteractiveMode(VideoView360.InteractiveMode.MOTION_WITH_TOUCH);
            videoView360.setAntiDistortionEnabled(false);
            hudView.enableDisplayModeButton(DefaultHudView.DisplayModeButtonState.GLASS, displayModeOnClickListener);
            hudView.enableProjectionModeButton(DefaultHudView.PanelButtonState.PANORAMA, projectionModeOnClickListener);
            this.projectionModeSphereEnabled = false;
        }
    }

    @Override @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = this.mDetector.onTouchEvent(event);
        SmlLogger.v(TAG, "touch event Slot View " + result);
        return true;
    }

    public void setStatisticsViewEnabled(boolean enabled)
    {
        if (enabled) {
            SmlLogger.v(TAG, "enable statistics view");
        }
        hudView.enableStatisticsOverlay(enabled);
    }

    // onDoubleTapEvent receives every event inside a double tap. Acting only on ACTION_UP fires
    // the fullscreen listener once per double tap, with this SlotView as its argument.
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            Log.d(DEBUG_TAG, "onDoubleTapEvent: " + event.toString());

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (SlotView.this.fullScreenOnClickListener != null) {
                    SlotView.this.fullScreenOnClickListener.onClick(SlotView.this.fullscreenView);
                }
            }
            return false;
        }

    }

    // initialize always receives MODE_NORMAL in the constructors here.
    public enum Mode {
        MODE_NORMAL,
        MODE_360
    }

    public enum VideoQuality {
        VIDEO_HD,
        VIDEO_SD
    }

    // Mutable holder whose camera is swapped by setEvoInfo. connectSDcam sets this same instance
    // as the HUD's tag.
    public static class MCamInfo {
        public SpectatorCamera camera;
    }

    // Debounces taps. A tap counts only if more than 1000 ms have passed since the last accepted
    // one. Example: taps at 5000 and 5600 ms give 600, so the second is ignored, while a tap at
    // 6100 ms gives 1100 and passes. The timestamp updates even when videoView360 is null.
    class _DisplayModeOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            long curTimeStamp = SystemClock.uptimeMillis();
            if ((curTimeStamp - lastTimeStampDisplayModeOnClick) > MIN_TIME_BETWEEN_MODE_CHANGES) {

                if (videoView360 != null)
                    toggleDisplayMode(this);

                lastTimeStampDisplayModeOnClick = curTimeStamp;
            }
        }
    }

    // Shares the same timestamp as the display listener, so each button's accepted tap also blocks
    // the other.
    class _ProjectionModeOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            long curTimeStamp = SystemClock.uptimeMillis();
            if ((curTimeStamp - lastTimeStampDisplayModeOnClick) > MIN_TIME_BETWEEN_MODE_CHANGES) {

                if (videoView360 != null)
                    toggleProjectionMode(this);

                lastTimeStampDisplayModeOnClick = curTimeStamp;
            }
        }
    }

}
