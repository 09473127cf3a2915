// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ViewRenderable (Sceneform is not served).
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

/** An Android view shown in the scene; its copies share the view. */
public class ViewRenderable extends Renderable {
    private final View view;

    private ViewRenderable(View view) {
        super(new Material());
        this.view = view;
    }

    private ViewRenderable(ViewRenderable other) {
        super(other);
        view = other.view;
    }

    public View getView() {
        return view;
    }

    @Override
    public ViewRenderable makeCopy() {
        return new ViewRenderable(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;
        private int layout;

        public Builder setView(Context context, int layout) {
            this.context = context;
            this.layout = layout;
            return this;
        }

        public CompletableFuture<ViewRenderable> build() {
            CompletableFuture<ViewRenderable> future = new CompletableFuture<>();
            try {
                // Inflates the layout at once and returns a finished future; Sceneform's view
                // renderable also sizes the view and draws it into the scene, which nothing here
                // does.
                future.complete(new ViewRenderable(LayoutInflater.from(context).inflate(layout, null)));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
