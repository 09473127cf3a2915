package com.briderex.android.bonnbaskets

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture
import java.util.function.Consumer

/**
 * Allows storage of cylinder data while the resource is retrieved
 */
internal class OpaqueTextureConsumer(val activity: ConesActivity) : Consumer<Texture> {

    override fun accept(texture: Texture) {
        // This runs asynchronously, so groundDecor stays null until the material future completes.
        MaterialFactory.makeOpaqueWithTexture(activity, texture)
                .thenAccept { material ->
                    // build the groundDecor cylinder from the textured material
                    activity.groundDecor = ShapeFactory.makeCylinder(0.2f, 0.0001f, Vector3(0.0f, 0.0f, 0.0f), material)
                    // A 0.2 radius with 0.0001 height gives a flat disc that receives shadows but
                    // casts none.
                    activity.groundDecor?.isShadowCaster = false
                    activity.groundDecor?.isShadowReceiver = true
                }
    }
}
