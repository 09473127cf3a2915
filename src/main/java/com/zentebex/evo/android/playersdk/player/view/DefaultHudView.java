/*
 * Builds the player's heads-up overlay from an inflated layout and keeps it in step with playback.
 * Once a video view is attached, a runnable that reposts itself reads connection statistics every
 * half second. It writes the speed, the optional statistics panel and the connection-type badge.
 * Touches show the bottom bar and arrows and restart one delayed runnable that fades them out.
 * Button setters pair an icon choice with a click listener, and for most controls a null listener
 * hides the control. onDestroy and window detach stop the polling, and onDestroy also makes any
 * later fade callback only log.
 */
package com.zentebex.evo.android.playersdk.player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentebex.evo.android.coresdk.ConnectionMethod;
import com.zentebex.evo.android.playersdk.player.R;
import com.zentebex.evo.android.playersdk.player.connection.stats.SpectatorConnectionStats;
import com.zentebex.evo.android.playersdk.player.util.StatsUtil;

/**
 * Every child view field is assigned only in initialize, which each constructor calls, so any
 * other method relies on that having run first.
 */
public class DefaultHudView extends FrameLayout {

  /**
   * Polling period in milliseconds for the statistics refresh; ten seconds of playback gives about
   * twenty updates.
   */
  private static final int CHECK_INTERVAL = 500;
  /**
   * Milliseconds after the latest touch before the bottom bar and arrows fade: touches at 0 ms and
   * 2000 ms hide them at 5000 ms.
   */
  private static final int BOTTOM_BAR_DISMISS_DELAY = 3000;

  /**
   * Source of statistics; while it is null the polling runnable neither reads nor reschedules, so
   * the chain stops.
   */
  private VideoView videoView = null;

  private View bottomBarContainerView;
  private RelativeLayout arrowContainer;
  private View statisticsContainerView;
  private ImageView fullscreenButtonView;
  private FrameLayout fullscreenButtonOverlayView;

  private ImageView panelButtonView;
  private FrameLayout panelButtonOverlayView;

  private ImageView displayModeButtonView;
  private FrameLayout displayModeButtonOverlayView;

  private TextView speedView;

  private TextView receivedBytesView;
  private TextView receivedPacketsView;
  private TextView lostPacketsView;
  private TextView connectionErrorsCountView;
  private TextView debugInfo;
  private TextView asyncStatisticBufBackwardsView;
  private TextView asyncStatisticBufCapacityView;
  private TextView asyncStatisticBufForwardsView;
  private TextView audioCachedBytesView;
  private TextView videoCachedPacketsView;
  private TextView videoCachedBytesView;
  private TextView videoCachedDurationView;
  private TextView videoDecodeFramesPerSecondView;
  private TextView videoOutputFramesPerSecondView;
  private TextView currentPositionView;
  private TextView seekLoadDurationView;
  private TextView dropFrameRateView;

  private View connectionIndicatorEmbmsView;
  private View connectionIndicatorWifiMulticastView;
  /**
   * False until enableConnectionTypeIndicator(true), so both badges stay hidden by default.
   */
  private boolean enabledConnectionIndicator;

  private TextView streamNameView;

  private ImageButton right_arrow;
  private ImageButton left_arrow;

  /**
   * May be null; the stream name click handler checks it at click time, so it can be set or
   * replaced at any point after construction.
   */
  private StreamNameOnClickListener streamNameOnClickListener;

  /**
   * Set only by onDestroy and read by dismissRunnable, so a fade already posted when the view is
   * torn down only logs.
   */
  private boolean destroying;

  public DefaultHudView(@NonNull Context context) {
    super(context);
    initialize(context);
  }

  public DefaultHudView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public DefaultHudView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(context);
  }

  /**
   * Inflates hud_layout straight into this FrameLayout and caches each child once, then attaches
   * the touch and stream name listeners.
   */
  private void initialize(Context context) {
    inflate(context, R.layout.hud_layout, this);
    bottomBarContainerView = findViewById(R.id.bottom_bar_container);
    statisticsContainerView = findViewById(R.id.hud_statistics_container);

    fullscreenButtonView = (ImageView) findViewById(R.id.hud_fullscreen_button);
    fullscreenButtonOverlayView = (FrameLayout) findViewById(R.id.hud_fullscreen_button_overlay);
    panelButtonView = (ImageView) findViewById(R.id.hud_panel_button);
    panelButtonOverlayView = (FrameLayout) findViewById(R.id.hud_panel_button_overlay);
    displayModeButtonView = (ImageView) findViewById(R.id.hud_display_mode_button);
    displayModeButtonOverlayView = (FrameLayout) findViewById(R.id.hud_display_mode_overlay);
    left_arrow = (ImageButton) findViewById(R.id.left_arrow);
    right_arrow = (ImageButton) findViewById(R.id.right_arrow);
    arrowContainer = (RelativeLayout) findViewById(R.id.arrowContainer);

    connectionIndicatorEmbmsView = findViewById(R.id.hud_connection_indicator_embms);
    connectionIndicatorWifiMulticastView = findViewById(R.id.hud_connection_indicator_wifi_multicast);

    speedView = (TextView) findViewById(R.id.hud_video_speed);
    streamNameView = (TextView) findViewById(R.id.hud_stream_name);
    receivedBytesView = (TextView) findViewById(R.id.hud_statistic_received_bytes);
    receivedPacketsView = (TextView) findViewById(R.id.hud_statistic_received_packets);
    lostPacketsView = (TextView) findViewById(R.id.hud_statistic_lost_packets);
    connectionErrorsCountView = (TextView) findViewById(R.id.hud_statistic_connection_error_count);
    debugInfo = (TextView) findViewById(R.id.hud_statistic_debug_tag);
    asyncStatisticBufBackwardsView = (TextView) findViewById(R.id.hud_statistic_asyncstatisticbufbackwards_tag);
    asyncStatisticBufCapacityView = (TextView) findViewById(R.id.hud_statistic_asyncstatisticbufcacacity_tag);
    asyncStatisticBufForwardsView = (TextView) findViewById(R.id.hud_statistic_asyncstatisticbufforwards_tag);
    audioCachedBytesView = (TextView) findViewById(R.id.hud_statistic_audiocachedbytes_tag);
    videoCachedPacketsView = (TextView) findViewById(R.id.hud_statistic_videocachedpackets_tag);
    videoCachedBytesView = (TextView) findViewById(R.id.hud_statistic_videocachedbytes_tag);
    videoCachedDurationView = (TextView) findViewById(R.id.hud_statistic_videocachedduration_tag);
    videoDecodeFramesPerSecondView = (TextView) findViewById(R.id.hud_statistic_videodecodeframespersecond_tag);
    videoOutputFramesPerSecondView = (TextView) findViewById(R.id.hud_statistic_videooutputframespersecond_tag);
    currentPositionView = (TextView) findViewById(R.id.hud_statistic_currentposition_tag);
    seekLoadDurationView = (TextView) findViewById(R.id.hud_statistic_seekloadduration_tag);
    dropFrameRateView = (TextView) findViewById(R.id.hud_statistic_dropframerate_tag);
    destroying = false;
    setTouchListener();
    setupStreamNameClickListener();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Ends the polling chain so the runnable does not keep reposting on a view that is no longer
    // attached; startObservingVideoView is needed to resume.
    stopObservingStatistics();
  }

  public void setStreamName(String name) {
    streamNameView.setText(name);
  }

  /**
   * Starts or restarts statistics polling against the given view; the first update runs on the
   * next pass of the UI message queue.
   */
  public void startObservingVideoView(VideoView videoView) {
    this.videoView = videoView;
    // Clears any pending tick first, because each tick reposts itself and a second chain would
    // double the refresh rate.
    removeCallbacks(getStatisticsInfoRunnable);
    post(getStatisticsInfoRunnable);
    speedView.setVisibility(View.VISIBLE);
  }

  /**
   * The container's visibility also acts as the flag that displayConnectionStats checks before
   * filling the detail fields.
   */
  public void enableStatisticsOverlay(boolean enabled) {
    statisticsContainerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  public void enableConnectionTypeIndicator(boolean enabled) {
    // Only stored; it takes effect at the next polling tick, within 500 ms while observing.
    this.enabledConnectionIndicator = enabled;
  }

  /**
   * Writes one snapshot to the UI: the speed text always, the detail panel only when shown, and
   * the connection badge on every call.
   */
  private void displayConnectionStats(SpectatorConnectionStats connectionStats) {
    speedView.setText(StatsUtil.getFormattedSpeed(connectionStats.getBitsPerSecond()));
    // Skips formatting the many detail strings while the panel is hidden; they keep their last
    // values until it is shown again.
    if (statisticsContainerView.getVisibility() == View.VISIBLE) {
      Context context = getContext();
      statisticsContainerView.setVisibility(View.VISIBLE);
      receivedBytesView.setText(context.getString(R.string.received_bytes, connectionStats.getBytesReceived()));
      receivedPacketsView.setText(context.getString(R.string.received_packets, connectionStats.getPacketsReceived()));
      lostPacketsView.setText(context.getString(R.string.lost_packets, connectionStats.getPacketsLost()));
      connectionErrorsCountView.setText(context.getString(R.string.connection_errors, connectionStats.getConnectionErrors()));
      debugInfo.setText(context.getString(R.string.queuesizevideoms, connectionStats.getQueueSizeMs()));
      asyncStatisticBufBackwardsView.setText(context.getString(R.string.asyncstatisticbufbackwards, connectionStats.getAsyncStatisticBufBackwards()));
      asyncStatisticBufCapacityView.setText(context.getString(R.string.asyncstatisticbufcapacity, connectionStats.getAsyncStatisticBufCapacity()));
      asyncStatisticBufForwardsView.setText(context.getString(R.string.asyncstatisticbufforwards, connectionStats.getAsyncStatisticBufForwards()));
      audioCachedBytesView.setText(context.getString(R.string.audiocachedbytes, connectionStats.getAudioCachedBytes()));
      videoCachedPacketsView.setText(context.getString(R.string.videocachedpackets, connectionStats.getVideoCachedPackets()));
      videoCachedBytesView.setText(context.getString(R.string.videocachedbytes, connectionStats.getVideoCachedBytes()));
      videoCachedDurationView.setText(context.getString(R.string.videocachedduration, connectionStats.getVideoCachedDuration()));
      videoDecodeFramesPerSecondView.setText(context.getString(R.string.videodecodeframespersecond, connectionStats.getVideoDecodeFramesPerSecond()));
      videoOutputFramesPerSecondView.setText(context.getString(R.string.videooutputframespersecond, connectionStats.getVideoOutputFramesPerSecond()));
      currentPositionView.setText(context.getString(R.string.currentposition, connectionStats.getCurrentPosition()));
      seekLoadDurationView.setText(context.getString(R.string.seekloadduration, connectionStats.getSeekLoadDuration()));
      dropFrameRateView.setText(context.getString(R.string.dropframerate, connectionStats.getDropFrameRate()));
    }

    // Runs even when the panel is hidden, so the badge tracks the connection method on every tick.
    setConnectionIndicator(connectionStats.getConnectionMethod());
  }

  private void setConnectionIndicator(ConnectionMethod connectionMethod) {
    // Both badges are hidden first so a change of method, say from EMBMS to Wi-Fi multicast, never
    // leaves both visible; when disabled they simply stay hidden.
    hideConnectionIndicator();

    if (!enabledConnectionIndicator) {
      return;
    }

    // Any method other than these two leaves both badges hidden.
    switch (connectionMethod) {
      case WIFI_MULTICAST:
        connectionIndicatorWifiMulticastView.setVisibility(VISIBLE);
        break;
      case EMBMS:
        connectionIndicatorEmbmsView.setVisibility(VISIBLE);
        break;
    }
  }

  private void hideConnectionIndicator() {
    connectionIndicatorEmbmsView.setVisibility(GONE);
    connectionIndicatorWifiMulticastView.setVisibility(GONE);
  }

  /**
   * Cancels only the pending tick; the video view reference is kept.
   */
  public void stopObservingStatistics() {
    removeCallbacks(getStatisticsInfoRunnable);
  }

  /**
   * Polling tick: shows the current statistics and schedules the next tick.
   */
  private Runnable getStatisticsInfoRunnable = new Runnable() {
    @Override
    public void run() {
      if (videoView != null) {
        displayConnectionStats(videoView.getConnectionStats());
        // Scheduled after the UI update, so the 500 ms gap counts from the end of this tick's
        // work.
        postDelayed(this, CHECK_INTERVAL);
      }
    }
  };

  private void setTouchListener() {
    setOnTouchListener(new View.OnTouchListener() {
      @Override
      @SuppressLint("ClickableViewAccessibility")
      public boolean onTouch(View v, MotionEvent event) {
        // Any touch reveals the bottom bar and both arrows, even an arrow hidden earlier by a null
        // listener; the arrow container's own visibility is left as it was.
        bottomBarContainerView.setVisibility(View.VISIBLE);
        left_arrow.setVisibility(View.VISIBLE);
        right_arrow.setVisibility(View.VISIBLE);

        // Removing before posting keeps at most one pending dismiss, so the fade always counts
        // from the most recent touch.
        bottomBarContainerView.removeCallbacks(dismissRunnable);
        bottomBarContainerView.postDelayed(dismissRunnable, BOTTOM_BAR_DISMISS_DELAY);
        // Returning false leaves the touch unconsumed, so this view's normal touch handling still
        // runs.
        return false;
      }
    });
  }

  /**
   * FULLSCREEN picks the fullscreen icon and any other state the exit icon; unlike the other
   * buttons it is made visible even with a null listener.
   */
  public void enableFullscreenButton(FullscreenButtonState state, OnClickListener onClickListener) {
    if (state == FullscreenButtonState.FULLSCREEN) {
      fullscreenButtonView.setImageResource(R.drawable.fullscreen);
    } else {
      fullscreenButtonView.setImageResource(R.drawable.fullscreen_exit);
    }

    fullscreenButtonView.setVisibility(VISIBLE);
    fullscreenButtonOverlayView.setVisibility(VISIBLE);
    // Taps are taken by the overlay frame rather than the icon, so the listener goes on the
    // overlay.
    fullscreenButtonOverlayView.setOnClickListener(onClickListener);
  }

  /**
   * PANEL shows the plane icon, anything else the panorama icon; a null listener hides the icon
   * and its overlay and clears the click handler.
   */
  public void enableProjectionModeButton(PanelButtonState state, OnClickListener onClickListener) {
    if (state == PanelButtonState.PANEL) {
      panelButtonView.setImageResource(R.drawable.video_plane);
    } else {
      panelButtonView.setImageResource(R.drawable.video_panorama);
    }

    if (onClickListener == null) {
      panelButtonView.setVisibility(GONE);
      panelButtonOverlayView.setVisibility(GONE);
    } else {
      panelButtonView.setVisibility(VISIBLE);
      panelButtonOverlayView.setVisibility(VISIBLE);
    }

    panelButtonOverlayView.setOnClickListener(onClickListener);
  }

  /**
   * NORMAL shows the normal icon, anything else the glass icon; a null listener hides the icon and
   * its overlay and clears the click handler.
   */
  public void enableDisplayModeButton(DisplayModeButtonState state, OnClickListener onClickListener) {
    if (state == DisplayModeButtonState.NORMAL) {
      displayModeButtonView.setImageResource(R.drawable.display_mode_normal);
    } else {
      displayModeButtonView.setImageResource(R.drawable.display_mode_glass);
    }

    if (onClickListener == null) {
      displayModeButtonView.setVisibility(GONE);
      displayModeButtonOverlayView.setVisibility(GONE);
    } else {
      displayModeButtonView.setVisibility(VISIBLE);
      displayModeButtonOverlayView.setVisibility(VISIBLE);
    }

    displayModeButtonOverlayView.setOnClickListener(onClickListener);
  }

  /**
   * The arrow container is shared with the left arrow, so a null listener here hides the container
   * and with it the left arrow; the later of the two arrow setters decides the container's
   * visibility.
   */
  public void changeToNextVideo(OnClickListener onClickListener) {
    if (onClickListener == null) {
      arrowContainer.setVisibility(GONE);
      right_arrow.setVisibility(GONE);
    } else {
      arrowContainer.setVisibility(VISIBLE);
      right_arrow.setVisibility(VISIBLE);
    }

    right_arrow.setOnClickListener(onClickListener);
  }

  /**
   * Mirror of changeToNextVideo for the left arrow, with the same shared container, so call order
   * between the two matters.
   */
  public void changeToPreviousVideo(OnClickListener onClickListener) {
    if (onClickListener == null) {
      arrowContainer.setVisibility(GONE);
      left_arrow.setVisibility(GONE);
    } else {
      arrowContainer.setVisibility(VISIBLE);
      left_arrow.setVisibility(VISIBLE);
    }

    left_arrow.setOnClickListener(onClickListener);
  }

  /**
   * Clears the display by passing a newly constructed stats object through the normal display
   * path, then sets the speed to the formatted value for zero and the name to the placeholder
   * string.
   */
  public void resetTextValues() {
    SpectatorConnectionStats stats = new SpectatorConnectionStats();
    displayConnectionStats(stats);
    // Written after displayConnectionStats, so this value replaces whatever speed text the fresh
    // stats object produced.
    speedView.setText(StatsUtil.getFormattedSpeed(0));
    streamNameView.setText(getContext().getString(R.string.placeholder_video_name));
  }

  public void setStreamNameClickListener(StreamNameOnClickListener streamNameClickListener) {
    streamNameOnClickListener = streamNameClickListener;
  }

  /**
   * Looks the name view up again by id and installs one handler for the view's lifetime; the
   * current listener is read on each click.
   */
  private void setupStreamNameClickListener() {
    TextView textView = (TextView)findViewById(R.id.hud_stream_name);
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (streamNameOnClickListener != null) {
          streamNameOnClickListener.onStreamNameSelected("foo");
        }
      }
    });
  }

  /**
   * Fades out the bottom bar and both arrows unless the view is being destroyed or has no usable
   * context.
   */
  private Runnable dismissRunnable = new Runnable() {
    @Override
    public void run() {
      if(destroying) {
        Log.w(this.getClass().getSimpleName(), "trying to call a callback while being destroyes");
      } else {
        if (getContext() != null) {
          // A MutableContextWrapper whose base is null cannot supply the resources that loading
          // the fade animation needs, so the fade is skipped and the controls stay visible.
          if(getContext() instanceof MutableContextWrapper && ((MutableContextWrapper) getContext()).getBaseContext() == null){
            Log.d("cke:","base context of mutable context wrapper is null");
          }else{
            bottomBarContainerView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            // INVISIBLE rather than GONE keeps the bar's layout space, so showing it again on
            // touch does not reflow the overlay.
            bottomBarContainerView.setVisibility(View.INVISIBLE);

            left_arrow.startAnimation(AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out));
            left_arrow.setVisibility(View.INVISIBLE);

            right_arrow.startAnimation(AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out));
            right_arrow.setVisibility(View.INVISIBLE);
          }

        }
      }
    }
  };

  /**
   * Chooses which icon enableFullscreenButton shows.
   */
  public enum FullscreenButtonState {
    FULLSCREEN, FULLSCREEN_EXIT
  }

  /**
   * Chooses which icon enableProjectionModeButton shows.
   */
  public enum PanelButtonState {
    PANEL, PANORAMA
  }

  /**
   * Chooses which icon enableDisplayModeButton shows.
   */
  public enum DisplayModeButtonState {
    NORMAL, GLASS
  }

  /**
   * Marks the view as destroying so a dismiss callback that still runs only logs, then stops
   * statistics polling.
   */
  public void onDestroy() {
    destroying = true;
    if (bottomBarContainerView != null) {
      bottomBarContainerView.removeCallbacks(null);
    }
    removeCallbacks(getStatisticsInfoRunnable);
  }

  /**
   * Callback for taps on the stream name label, installed through setStreamNameClickListener.
   */
  public interface StreamNameOnClickListener {
    void onStreamNameSelected(String streamName);
  }
}
