package com.briderex.android.rendering;

/**
 * Drawing options shared by the renderers of this package.
 */
public class ObjectRenderer {
    /**
     * How a transparent object blends: Shadow darkens what is behind it, Grid draws over it by its
     * alpha.
     */
    public enum BlendMode {
        Shadow,
        Grid
    }
}
