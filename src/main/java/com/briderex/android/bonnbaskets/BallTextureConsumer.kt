/*
 * Middle step of the ball asset chain: turns a loaded ball texture into an opaque textured
 * material for BallMaterialConsumer.
 */
package com.briderex.android.bonnbaskets

import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.Texture
import java.util.function.Consumer

internal class BallTextureConsumer(
        val activity: TrainingActivity
) : Consumer<Texture> {

    override fun accept(ballTexture: Texture) {
        // thenAccept runs only if making the material succeeds; otherwise no ball renderable is
        // set.
        MaterialFactory.makeOpaqueWithTexture(this.activity, ballTexture)
                .thenAccept(BallMaterialConsumer(this))
    }

}
