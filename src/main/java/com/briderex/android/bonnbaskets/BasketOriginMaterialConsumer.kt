/*
 * Final step of the basket-origin chain: stores a small sphere, radius 0.03 m against the ball's
 * 0.1 m, as the activity's basket-origin marker renderable.
 */
package com.briderex.android.bonnbaskets

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ShapeFactory
import java.util.function.Consumer

internal class BasketOriginMaterialConsumer(private val textureConsumer: BasketOriginTextureConsumer) : Consumer<Material> {

    /**
     * The activity is reached through the texture consumer that created this one.
     */
    override fun accept(material: Material) {

        // Build the basket origin marker
        this.textureConsumer.activity.basketOriginRenderable = ShapeFactory.makeSphere(
                0.03f, Vector3(0.0f, 0.0f, 0.0f), material
        )

    }

}
