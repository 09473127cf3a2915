// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Color (Sceneform is not served).
package com.google.ar.sceneform.rendering;

/** A linear RGBA colour, each channel 0..1. */
public class Color {
    public float r;
    public float g;
    public float b;
    public float a;

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /** From an Android ARGB int. */
    public Color(int argb) {
        this(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                ((argb >>> 24) & 0xff) / 255f);
    }
}
