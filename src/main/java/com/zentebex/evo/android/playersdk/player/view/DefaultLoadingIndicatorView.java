/*
 * Loading overlay that inflates a layout with one text view and shows a localized message for the
 * current loading stage selected by CurrentActivity.
 */
package com.zentebex.evo.android.playersdk.player.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentebex.evo.android.playersdk.player.R;

public class DefaultLoadingIndicatorView extends FrameLayout {

  private TextView text;


  public DefaultLoadingIndicatorView(@NonNull Context context) {
    super(context);
    initialize(context);
  }

  public DefaultLoadingIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public DefaultLoadingIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(context);
  }

  private void initialize(Context context) {
    inflate(context, R.layout.loading_indicator_layout, this);
    text = (TextView)findViewById(R.id.loading_indicator_current_text);
  }

  public enum CurrentActivity {
    connecting_to_evo,
    initializing_player
  }

  /**
   * Maps the stage to its string resource; the "unknown" default remains only if no case matches.
   */
  public void setCurrentActivity(CurrentActivity c) {
    String displayText = "unknown";

    switch(c) {
      case connecting_to_evo:
        displayText = getResources().getString(R.string.connecting);
        break;
      case initializing_player:
        displayText = getResources().getString(R.string.initializing_player);
        break;
    }

    text.setText(displayText);
  }
}
