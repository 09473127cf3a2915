// Stand-in for eightbitlab's BlurView, which no registry serves: it draws the window background beneath its children instead of a blur.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private Drawable frameClearDrawable;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * rootView is ignored here, whereas the library captures it to blur what lies beneath this
     * view.
     */
    public BlurView setupWith(ViewGroup rootView) {
        setWillNotDraw(false);
        return this;
    }

    public BlurView windowBackground(Drawable drawable) {
        frameClearDrawable = drawable == null || drawable.getConstantState() == null ? drawable : drawable.getConstantState().newDrawable();
        invalidate();
        return this;
    }

    public BlurView blurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    /**
     * The radius is ignored here, unlike the library, which blurs with it.
     */
    public BlurView blurRadius(float radius) {
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frameClearDrawable != null) {
            frameClearDrawable.setBounds(0, 0, getWidth(), getHeight());
            frameClearDrawable.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
