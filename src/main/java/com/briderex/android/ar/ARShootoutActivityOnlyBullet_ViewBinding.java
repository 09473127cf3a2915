/*
 * Binds an ARShootoutActivityOnlyBullet to its layout. The info and warning texts, the spinner,
 * the close button and notificationImg are stored in the activity's fields, and a tap on the close
 * button calls onCloseTap. unbind clears all of them and detaches the listener; a second call
 * throws because target is already null.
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

public class ARShootoutActivityOnlyBullet_ViewBinding implements Unbinder {
    private ARShootoutActivityOnlyBullet target;

    private View view2131361971;

    @UiThread
    public ARShootoutActivityOnlyBullet_ViewBinding(ARShootoutActivityOnlyBullet target) {
        // Takes the decor view as the root, which needs the content view to be set already.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ARShootoutActivityOnlyBullet_ViewBinding(final ARShootoutActivityOnlyBullet target, View source) {
        this.target = target;

        View view;
        target.infoText = Utils.findRequiredViewAsType(source, R.id.text_info, "field 'infoText'", TextView.class);
        target.warningText = Utils.findRequiredViewAsType(source, R.id.text_warnings, "field 'warningText'", TextView.class);
        target.spinner = Utils.findRequiredViewAsType(source, R.id.spin_kit, "field 'spinner'", SpinKitView.class);
        // The close button is looked up once and used both as the closeChallenge field and as the
        // click source, so the field and view2131361971 refer to the same view.
        view = Utils.findRequiredView(source, R.id.btn_close, "field 'closeChallenge' and method 'onCloseTap'");
        target.closeChallenge = Utils.castView(view, R.id.btn_close, "field 'closeChallenge'", Button.class);
        view2131361971 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCloseTap(v);
            }
        });
        // Bound with the Button type, so the view with this ID must be a Button or the lookup
        // fails.
        target.notificationImg = Utils.findRequiredViewAsType(source, R.id.img_user_scored, "field 'notificationImg'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ARShootoutActivityOnlyBullet target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.infoText = null;
        target.warningText = null;
        target.spinner = null;
        target.closeChallenge = null;
        target.notificationImg = null;

        view2131361971.setOnClickListener(null);
        view2131361971 = null;
    }
}
