// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ModelRenderable (Sceneform is not served).
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

/** A 3D model, loaded from a raw resource (a model file), or a shape from ShapeFactory. */
public class ModelRenderable extends Renderable {
    ModelRenderable(Material material) {
        super(material);
    }

    private ModelRenderable(ModelRenderable other) {
        super(other);
    }

    @Override
    public ModelRenderable makeCopy() {
        return new ModelRenderable(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;
        private int resource;

        public Builder setSource(Context context, int resource) {
            this.context = context;
            this.resource = resource;
            return this;
        }

        /** Fails when the model file cannot be read or is empty. */
        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            try (InputStream in = context.getResources().openRawResource(resource)) {
                if (in.read() < 0) {
                    throw new IllegalArgumentException("Empty model " + resource);
                }
                future.complete(new ModelRenderable(new Material()));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
