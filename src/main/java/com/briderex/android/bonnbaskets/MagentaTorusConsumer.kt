/*
 * Receives the loaded torus renderable, applies the given material and turns off shadow casting.
 * It then stores the renderable and four copies of it on the activity. The activity also keeps a
 * separate copy of the material.
 */
package com.briderex.android.bonnbaskets

import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import java.util.function.Consumer

/**
 * Used to temporarily store the magenta torus material + renderable
 */
internal class MagentaTorusConsumer(private val activity: ConesActivity, private val material: Material) : Consumer<ModelRenderable> {

    override fun accept(renderable: ModelRenderable) {
        activity.materialMagenta = material.makeCopy()
        renderable.material = material
        renderable.isShadowCaster = false
        activity.smallMagentaTorus = renderable
        // The copies are made after the material and shadow flag are set, so each copy carries
        // them.
        activity.torGameOne = renderable.makeCopy()
        activity.torGameTwo = renderable.makeCopy()
        activity.torGameThree = renderable.makeCopy()
        activity.torGameFour = renderable.makeCopy()
    }
}
