// Stand-in for Sceneform's com.google.ar.sceneform.ux.PlaneDiscoveryController (Sceneform is not served).
package com.google.ar.sceneform.ux;

import android.view.View;

/** Shows or hides the hint that asks the user to move the phone until a surface is found. */
public class PlaneDiscoveryController {
    private final View hint;

    PlaneDiscoveryController(View hint) {
        this.hint = hint;
    }

    public void show() {
        hint.setVisibility(View.VISIBLE);
    }

    public void hide() {
        hint.setVisibility(View.GONE);
    }
}
