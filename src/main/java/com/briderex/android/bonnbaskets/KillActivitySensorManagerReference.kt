/*
 * Hand-written bound, mutable Kotlin property reference to the activity's sensorManager; get and
 * set read and write that field on the activity given to the constructor.
 */
package com.briderex.android.bonnbaskets

import android.hardware.SensorManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class KillActivitySensorManagerReference(activity: TrainingActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (this.receiver as TrainingActivity).sensorManager
    }

    /**
     * Fails with a cast exception when value is null or not a SensorManager.
     */
    override fun set(value: Any?) {
        (this.receiver as TrainingActivity).sensorManager = value as SensorManager
    }

    override val name: String
        get() = "sensorManager"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TrainingActivity::class.java)
    }

    /**
     * JVM getter name and descriptor that identify the property to Kotlin reflection.
     */
    override fun getSignature(): String {
        return "getSensorManager()Landroid/hardware/SensorManager;"
    }
}
