/*
 * Implements JBullet's IDebugDraw by drawing each debug line into a Sceneform scene as a row of
 * ball nodes spaced distnaceStep apart. Nodes are kept per ARCore frame: the first line drawn
 * after the frame changes detaches all earlier balls. Only drawLine does anything; the other
 * callbacks are empty.
 */
package com.briderex.android.physics;

import android.os.Build;

import com.bulletphysics.linearmath.IDebugDraw;
import com.google.ar.core.Frame;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;
import com.google.ar.sceneform.ux.ArFragment;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

public class DebugerSceneform extends IDebugDraw {
    private Renderable ballRenderable;
    private ArFragment arFragment;

    private float distnaceStep = 0.1f;
    private float maxDistance = 10f;
    private final List<Node> nodes = new ArrayList<>();
    private Frame nodesFrame;


    public DebugerSceneform(Renderable ballRenderable, ArFragment arFragment) {
        this.arFragment = arFragment;
        this.ballRenderable = ballRenderable;
    }

    public void drawLine(Vector3 from, Vector3 to) {
        // Treats the second vector as an offset from the first: from (1,0,0) and to (0,2,0) give
        // an end point of (1,2,0), which the other overload turns back into the direction (0,2,0).
        drawLine(new Vector3f(from.x, from.y, from.z), new Vector3f(from.x + to.x, from.y + to.y, from.z + to.z), new Vector3f(0f, 0f, 0f));
    }

    @Override
    public void drawLine(Vector3f from, Vector3f to, Vector3f color) {
        // Lines are drawn only when SDK_INT is above N; on N and below the call does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            // Subtracts in place, so after this call the caller's end vector holds the direction
            // from start to end.
            to.sub(from);
            float magnitud = to.length();

            Ray ray = new Ray(new Vector3(from.x, from.y, from.z), new Vector3(to.x, to.y, to.z));

            // The first line drawn in a new frame removes the balls of the frame before.
            Frame frame = arFragment.getArSceneView().getArFrame();
            if (frame != nodesFrame) {
                for (Node old : nodes) {
                    old.setParent(null);
                }
                nodes.clear();
                nodesFrame = frame;
            }

            // place a ball every distnaceStep along the line
            for (float i = 0; i < magnitud; i += distnaceStep) {
                // Each pass places one ball at distance i along the ray; because i runs from 0
                // while below magnitud, a line of length 2 gets about 20 balls, the first at the
                // start point.
                Vector3 vector3 = ray.getPoint(i);
                vector3 = new Vector3(vector3.x, vector3.y, vector3.z);

                Node node = new Node();
                node.setRenderable(ballRenderable);
                node.setParent(arFragment.getArSceneView().getScene());
                nodes.add(node);
                node.setWorldPosition(vector3);
            }


        }
    }

    @Override
    public void drawContactPoint(Vector3f pointOnB, Vector3f normalOnB, float distance, int lifeTime, Vector3f color) {

    }

    @Override
    public void draw3dText(Vector3f location, String textString) {

    }

    @Override
    public void reportErrorWarning(String warningString) {

    }

    @Override
    public void setDebugMode(int debugMode) {

    }

    @Override
    public int getDebugMode() {
        return 1971;
    }
}
