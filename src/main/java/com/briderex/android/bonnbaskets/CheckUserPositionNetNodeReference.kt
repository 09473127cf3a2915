/*
 * Hand-written bound, mutable Kotlin property reference to the activity's netNode; get and set
 * read and write the field on the activity passed in.
 */
package com.briderex.android.bonnbaskets

import com.google.ar.sceneform.Node
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CheckUserPositionNetNodeReference(activity: TrainingActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (this.receiver as TrainingActivity).netNode
    }

    /**
     * Fails with a cast exception when value is null or not a Node.
     */
    override fun set(value: Any?) {
        (this.receiver as TrainingActivity).netNode = value as Node
    }

    override val name: String
        get() = "netNode"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TrainingActivity::class.java)
    }

    /**
     * JVM getter name and descriptor that identify the property to Kotlin reflection.
     */
    override fun getSignature(): String {
        return "getNetNode()Lcom/google/ar/sceneform/Node;"
    }
}
