/*
 * Hand-written bound, mutable Kotlin property reference to the activity's warningText; get and set
 * go straight to the field on the activity passed in.
 */
package com.briderex.android.bonnbaskets

import android.widget.TextView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CheckUserPositionWarningTextReference(activity: TrainingActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (this.receiver as TrainingActivity).warningText
    }

    /**
     * Fails with a cast exception when value is null or not a TextView.
     */
    override fun set(value: Any?) {
        (this.receiver as TrainingActivity).warningText = value as TextView
    }

    override val name: String
        get() = "warningText"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TrainingActivity::class.java)
    }

    /**
     * JVM getter name and descriptor that identify the property to Kotlin reflection.
     */
    override fun getSignature(): String {
        return "getWarningText()Landroid/widget/TextView;"
    }
}
