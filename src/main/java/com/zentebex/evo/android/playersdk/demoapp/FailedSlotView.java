/*
 * A frame layout that inflates the failed-slot layout into itself and shows a failure reason as
 * blinking text.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FailedSlotView extends FrameLayout {


    public FailedSlotView(@NonNull Context context) {
        super(context);
        initialize(context);

    }

    public FailedSlotView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);

    }

    public FailedSlotView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);

    }

    private void initialize(Context applicationContext) {
        // Attaching the layout to this frame makes its views children of the frame, so
        // findViewById on this view finds the reason text.
        this.inflate(applicationContext,R.layout.failed_slot_layout,this);
    }

    public void setFailedReasonString(String  description) {
        TextView t = (TextView)findViewById(R.id.failed_slot_view_probable_cause);
        t.setText(description);

        // Alpha goes from 0.2 to 1.0 and, with reverse repeat, back again without end. The text
        // therefore never fully vanishes, and one bright-dim cycle takes 500 ms.
        Animation anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(250); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        t.startAnimation(anim);


    }
}
