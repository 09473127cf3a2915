// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ShapeFactory (Sceneform is not served).
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

/** Makes simple shapes with a given material. */
public final class ShapeFactory {
    private ShapeFactory() {
    }

    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        return new ModelRenderable(material);
    }

    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return new ModelRenderable(material);
    }
}
