/*
 * Shows logged exceptions in a scrolling text view and toggles a details panel. onCreateView
 * registers the fragment as an exception listener on a new SmlLogger. onActivityCreated finds and
 * configures the activity's views. onException appends each reported exception on the UI thread,
 * but only while the application state is in expert mode.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Debug extends Fragment implements SmlLogger.ExceptionListener {

    TextView lastError;
    LinearLayout detailsFrame;
    ImageView detailsButton;
    private SmlLogger smlLogger;

    @Override
    public void onException(String className, final String text) {
        final String toast_text = className + ": " + text;
        getActivity();
        // isInConstructor is checked first because instance(null) during construction would find
        // no instance yet and build another with a null context.
        if(!ApplicationState.isInConstructor() && ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The view may not have been looked up yet if an exception arrives before
                    // onActivityCreated.
                    if (lastError == null) {
                        lastError = (TextView) getActivity().findViewById(R.id.last_error);
                    }
                    // Entries accumulate, each on a new line as the class name, a colon and the
                    // text.
                    lastError.append(System.getProperty("line.separator") + toast_text);
                    lastError.invalidate();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        smlLogger = new SmlLogger();
        smlLogger.addExceptionListener(this);
        return inflater.inflate(R.layout.fragment_debug, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lastError = (TextView)this.getActivity().findViewById(R.id.last_error);
        lastError.setEllipsize(TextUtils.TruncateAt.START);
        lastError.setHorizontalScrollBarEnabled(true);
        lastError.setVerticalScrollBarEnabled(true);
        // The scrolling movement method lets the text view scroll its own content without a
        // surrounding ScrollView.
        lastError.setMovementMethod(new ScrollingMovementMethod());
        lastError.setScrollBarStyle(TextView.SCROLLBARS_INSIDE_INSET);
        lastError.setVerticalFadingEdgeEnabled(true);
        lastError.setGravity(Gravity.BOTTOM);
        lastError.setOverScrollMode(TextView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        detailsFrame = (LinearLayout)getActivity().findViewById(R.id.debug_details_id);
        detailsButton= (ImageView) getActivity().findViewById(R.id.debug_details_indicator_id);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon follows the panel: the closed icon when it becomes hidden, the open
                // icon when it becomes shown.
                if(detailsFrame.getVisibility() == View.VISIBLE){
                    detailsButton.setImageResource(R.drawable.drawer_closed_icon_inner);
                    detailsFrame.setVisibility(View.GONE);
                }else{
                    detailsButton.setImageResource(R.drawable.drawer_open_icon_inner);
                    detailsFrame.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
