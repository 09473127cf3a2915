// Stand-in for Sceneform's com.google.ar.sceneform.rendering.MaterialFactory (Sceneform is not served).
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

/** Makes the plain materials: a colour or a texture. */
public final class MaterialFactory {
    private MaterialFactory() {
    }

    /**
     * These makers ignore the context and return an already finished future holding only a colour
     * or texture parameter, whereas Sceneform loads its built-in materials asynchronously.
     */
    public static CompletableFuture<Material> makeTransparentWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(new Material().with("color", color));
    }

    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(new Material().with("color", color));
    }

    public static CompletableFuture<Material> makeOpaqueWithTexture(Context context, Texture texture) {
        return CompletableFuture.completedFuture(new Material().with("texture", texture));
    }
}
