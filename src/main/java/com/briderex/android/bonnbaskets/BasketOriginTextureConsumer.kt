/*
 * Middle step of the basket-origin chain: turns a loaded texture into an opaque textured material
 * for BasketOriginMaterialConsumer.
 */
package com.briderex.android.bonnbaskets

import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.Texture
import java.util.function.Consumer

internal class BasketOriginTextureConsumer(val activity: TrainingActivity) : Consumer<Texture> {

    override fun accept(texture: Texture) {
        // The callback runs only if the material future completes normally.
        MaterialFactory.makeOpaqueWithTexture(this.activity, texture)
                .thenAccept(BasketOriginMaterialConsumer(this))
    }

}
