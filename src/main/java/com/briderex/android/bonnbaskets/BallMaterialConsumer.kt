/*
 * Final step of the ball asset chain: turns the material built from the ball texture into the
 * activity's ball renderable, a sphere centred on its node's origin.
 */
package com.briderex.android.bonnbaskets

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ShapeFactory
import java.util.function.Consumer

internal class BallMaterialConsumer(private val textureConsumer: BallTextureConsumer) : Consumer<Material> {

    /**
     * The activity is reached through the texture consumer that made this one, since this class
     * keeps no reference of its own.
     */
    override fun accept(ballMaterial: Material) {

        // Build the ball
        this.textureConsumer.activity.ballRenderable = ShapeFactory.makeSphere(
                0.1f, Vector3(0.0f, 0.0f, 0.0f), ballMaterial
        )

    }

}
