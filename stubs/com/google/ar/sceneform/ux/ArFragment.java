// Stand-in for Sceneform's com.google.ar.sceneform.ux.ArFragment (Sceneform is not served).
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ar.sceneform.ArSceneView;

/** The fragment holding the AR view; the view's frames run while the fragment is resumed. */
public class ArFragment extends Fragment {
    private ArSceneView arSceneView;
    private PlaneDiscoveryController planeDiscoveryController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds only the scene view and a hidden text hint; Sceneform's fragment also asks for
        // camera permission, starts the ARCore session and shows an animated hand as the hint.
        FrameLayout root = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        root.addView(arSceneView);
        TextView hint = new TextView(inflater.getContext());
        hint.setText("\u21BB");
        hint.setVisibility(View.GONE);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        planeDiscoveryController = new PlaneDiscoveryController(hint);
        return root;
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }

    @Override
    public void onResume() {
        super.onResume();
        arSceneView.resume();
    }

    @Override
    public void onPause() {
        arSceneView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (arSceneView != null) {
            arSceneView.destroy();
        }
        super.onDestroy();
    }
}
