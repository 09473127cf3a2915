/*
 * Hand-written bound, mutable Kotlin property reference to the activity's arQuitAlertDialog; get
 * and set read and write that field on the activity given to the constructor.
 */
package com.briderex.android.bonnbaskets

import android.support.v7.app.AlertDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class KillActivityArQuitAlertDialogReference(activity: TrainingActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (this.receiver as TrainingActivity).arQuitAlertDialog
    }

    /**
     * Fails with a cast exception when value is null or not an AlertDialog.
     */
    override fun set(value: Any?) {
        (this.receiver as TrainingActivity).arQuitAlertDialog = value as AlertDialog
    }

    override val name: String
        get() = "arQuitAlertDialog"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TrainingActivity::class.java)
    }

    /**
     * JVM getter name and descriptor that identify the property to Kotlin reflection.
     */
    override fun getSignature(): String {
        return "getArQuitAlertDialog()Landroid/support/v7/app/AlertDialog;"
    }
}
