package com.briderex.android.bonnbaskets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color

/**
 * This class is responsible for animating the torus when a hit has been detected by fading it starting from opaque and finishing when it disappeared
 * This class also keeps the references to the nodes it is animating
 */
internal class ColorFadeListener(private val activity: ConesActivity, private val torNod: Node?) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Alpha runs from opaque toward zero and scales both the green channel and the alpha, so 0.5
     * gives color (0, 0.5, 0, 0.5).
     */
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // The cast assumes the animator was built with float values.
        val alpha = animator.animatedValue as Float
        val alphaColor = Vector3(0f, 1.0f * alpha, 0f)
        torNod?.renderable?.material?.setFloat4("color", Color(alphaColor.x, alphaColor.y, alphaColor.z, alpha))
        // At the end the torus shrinks to 0.01, gets a fresh magenta copy, and all listeners are
        // cleared so the animator can be reused.
        activity.colorAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                torNod?.localScale = Vector3(0.01f, 0.01f, 0.01f)
                torNod?.renderable?.material = activity.materialMagenta?.makeCopy()
                activity.colorAnimator?.removeAllListeners()
                activity.colorAnimator?.removeAllUpdateListeners()
            }
        })
        activity.colorAnimator?.repeatCount = 0
        activity.colorAnimator?.duration = 2000
    }
}
