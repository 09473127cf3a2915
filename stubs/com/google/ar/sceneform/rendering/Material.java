// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Material (Sceneform is not served).
package com.google.ar.sceneform.rendering;

import java.util.HashMap;
import java.util.Map;

/** A material: named parameters (colours, textures) that a renderer would read. */
public class Material {
    private final Map<String, Object> parameters = new HashMap<>();

    Material() {
    }

    public Material makeCopy() {
        Material copy = new Material();
        copy.parameters.putAll(parameters);
        return copy;
    }

    public void setFloat3(String name, Color color) {
        parameters.put(name, new Color(color.r, color.g, color.b, 1f));
    }

    public void setFloat4(String name, Color color) {
        parameters.put(name, new Color(color.r, color.g, color.b, color.a));
    }

    public void setTexture(String name, Texture texture) {
        parameters.put(name, texture);
    }

    Material with(String name, Object value) {
        parameters.put(name, value);
        return this;
    }
}
