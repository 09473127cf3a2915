package com.briderex.android.transitions;

import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * Moves shared elements between two screens: their bounds, transforms and image matrices together.
 */
public class SharedTransition extends TransitionSet {
    public SharedTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).addTransition(new ChangeTransform()).addTransition(new ChangeImageTransform());
    }
}
