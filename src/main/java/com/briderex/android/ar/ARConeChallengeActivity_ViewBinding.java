/*
 * Connects an ARConeChallengeActivity to its layout. The constructor looks up the info and
 * instruction texts, the spinner, the cones button and the time-left button by ID, stores them in
 * the activity's fields, and makes the close button call onCloseTap. unbind reverses this by
 * clearing the fields and the close listener, and it may be called only once per binding.
 */
package com.briderex.android.ar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.briderex.android.bonnbaskets.R;
import com.github.ybq.android.spinkit.SpinKitView;

public class ARConeChallengeActivity_ViewBinding implements Unbinder {
    private ARConeChallengeActivity target;

    private View view2131361971;

    @UiThread
    public ARConeChallengeActivity_ViewBinding(ARConeChallengeActivity target) {
        // Uses the window's decor view as the root, so the activity's content view must already be
        // set or the required lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ARConeChallengeActivity_ViewBinding(final ARConeChallengeActivity target, View source) {
        this.target = target;

        View view;
        target.infoText = Utils.findRequiredViewAsType(source, R.id.text_info, "field 'infoText'", TextView.class);
        target.instructionText = Utils.findRequiredViewAsType(source, R.id.text_instructions, "field 'instructionText'", TextView.class);
        target.spinner = Utils.findRequiredViewAsType(source, R.id.spin_kit, "field 'spinner'", SpinKitView.class);
        target.conesButton = Utils.findRequiredViewAsType(source, R.id.btn_cones, "field 'conesButton'", Button.class);
        target.timeLeftButton = Utils.findRequiredViewAsType(source, R.id.btn_time_left, "field 'timeLeftButton'", Button.class);
        view = Utils.findRequiredView(source, R.id.btn_close, "method 'onCloseTap'");
        view2131361971 = view;
        // A debouncing listener, so a burst of taps does not run onCloseTap several times at once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCloseTap(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ARConeChallengeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields, so a second unbind hits the check above and throws.
        this.target = null;

        target.infoText = null;
        target.instructionText = null;
        target.spinner = null;
        target.conesButton = null;
        target.timeLeftButton = null;

        view2131361971.setOnClickListener(null);
        view2131361971 = null;
    }
}
