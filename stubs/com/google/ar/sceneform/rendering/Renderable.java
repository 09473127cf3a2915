// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable (Sceneform is not served).
package com.google.ar.sceneform.rendering;

/** Something a node shows: a model, a shape or a view, with its material. */
public abstract class Renderable {
    private Material material;
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;

    Renderable(Material material) {
        this.material = material;
    }

    Renderable(Renderable other) {
        material = other.material;
        shadowCaster = other.shadowCaster;
        shadowReceiver = other.shadowReceiver;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public boolean isShadowCaster() {
        return shadowCaster;
    }

    public void setShadowCaster(boolean shadowCaster) {
        this.shadowCaster = shadowCaster;
    }

    public boolean isShadowReceiver() {
        return shadowReceiver;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }

    public abstract Renderable makeCopy();
}
