// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Texture (Sceneform is not served).
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.CompletableFuture;

/** An image for a material, loaded from a drawable or a bitmap. */
public class Texture {
    private final Bitmap bitmap;

    private Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;
        private int resource;
        private Bitmap bitmap;

        public Builder setSource(Context context, int resource) {
            this.context = context;
            this.resource = resource;
            return this;
        }

        public Builder setSource(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public CompletableFuture<Texture> build() {
            CompletableFuture<Texture> future = new CompletableFuture<>();
            try {
                // The image is decoded on the calling thread and the future is already finished
                // when returned, whereas Sceneform loads textures in the background and completes
                // the future later.
                Bitmap image = bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), resource);
                if (image == null) {
                    throw new IllegalArgumentException("No image in resource " + resource);
                }
                future.complete(new Texture(image));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
