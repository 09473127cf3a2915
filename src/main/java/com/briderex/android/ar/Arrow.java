/*
 * Keeps a pointer node in an AR scene 1.5 units ahead of the camera along its horizontal forward
 * direction, 0.05 below a stored ground height, and turns it toward the camera within the ground
 * plane. The visible model sits on an inner child node 0.9 below that node. All arrows share one
 * statically loaded renderable, which applyRenderable can attach only after CreateArrowRenderable
 * has finished loading.
 */
package com.briderex.android.ar;

import android.content.Context;
import android.os.Build;

import com.google.ar.core.Pose;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Color;
import com.google.ar.sceneform.rendering.Material;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.Renderable;

import javax.vecmath.Vector2f;

public class Arrow {

    private Node model;
    private Node innerModel;
    private Node target;
    private float groundY;
    private static Renderable renderable;

    public Arrow(Node model) {

        this.model = model;
        createInnerModel();
    }

    private Arrow() {
    }

    /**
     * model must be assigned before createInnerModel, so that the inner node attaches to the new
     * node and not to null.
     */
    public static Arrow createWithParent(Node parent) {
        Arrow arrow = new Arrow();
        Node mNode = new Node();
        mNode.setParent(parent);
        arrow.model = mNode;
        arrow.createInnerModel();
        return arrow;
    }

    private void createInnerModel() {
        innerModel = new Node();
        innerModel.setParent(model);
        innerModel.setLocalPosition(new Vector3(0, -0.9f, 0));
    }

    public Vector3 DEBUG_getDebugPos() {
        return model.getWorldPosition();
    }

    public Node getModel() {
        return model;
    }

    /**
     * Both Y values are zeroed, so the look direction lies in the ground plane and the rotation
     * turns only about the up axis. The quaternion with x and w of 0.7071 then adds a quarter turn
     * about the local X axis.
     */
    private Quaternion getOrientationTowards(Vector3 targetPos) {
        Vector3 flatTarget = new Vector3(targetPos.x, 0, targetPos.z);
        Vector3 parentPos = new Vector3(model.getWorldPosition().x, 0, model.getWorldPosition().z);
        Vector3 targetVector = Vector3.subtract(flatTarget, parentPos);

        Quaternion rotation = Quaternion.lookRotation(targetVector, Vector3.up());

        // Corregimos la rotación para que apunte para adelante:
        Quaternion compensate = new Quaternion(.7071f, 0, 0, .7071f);
        rotation = Quaternion.multiply(rotation, compensate);

        return rotation;
    }

    public void setArrowTarget(Node target) {
        this.target = target;
    }

    public void applyRenderable() {
        innerModel.setRenderable(renderable);
    }

    /**
     * Loads asynchronously and does nothing below Android N, so the shared renderable stays null
     * until loading completes. The material is copied before tinting so the tint applies to this
     * renderable's own material. The lambda parameter shadows the field, hence the assignment to
     * Arrow.renderable.
     */
    public static void CreateArrowRenderable(Context context, int arrowResource) {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ModelRenderable.builder()
                    .setSource(context, arrowResource)
                    .build()
                    .thenAccept(renderable -> {
                        {
                            Material material = renderable.getMaterial().makeCopy();
                            material.setFloat3("baseColorTint", new Color(android.graphics.Color.rgb(237, 0, 140)));
                            renderable.setMaterial(material);
                        }
                        Arrow.renderable = renderable;
                    });
        }
    }

    /**
     * groundY is also stored because onSceneUpdate places the arrow from it on every frame, not
     * from the arrow's current height; before this call it is 0.
     */
    public void ground(float groundY) {
        this.model.setWorldPosition(new Vector3(this.model.getWorldPosition().x, groundY, this.model.getWorldPosition().z));
        this.groundY = groundY;
    }

    public void onSceneUpdate(Node camera, Pose camPose) {
        // Orient the arrow towards the given node:
        this.model.setWorldRotation(getOrientationTowards(camera.getWorldPosition()));

        // Forward relative to the camera
        float[] rotation = camPose.extractRotation().transformPoint(new float[] {0.f, 0.f, -1.f});

        // Drops Y so the camera's forward direction stays horizontal: forward (0, -0.6, -0.8)
        // gives (0, -0.8), which normalizes to (0, -1) and scales to (0, -1.5).
        Vector2f offset = new Vector2f(rotation[0], rotation[2]);
        // Normalized the offset:
        offset.normalize();
        // Scale the offset to a distance of 1.5:
        offset.x = offset.x * 1.5f;
        offset.y = offset.y * 1.5f;
        // Place the arrow in front of the camera, slightly below the ground height:
        Vector3 newPos = new Vector3(camPose.tx() + offset.x, this.groundY - 0.05f, camPose.tz() + offset.y);
        model.setWorldPosition(newPos);
    }
}
