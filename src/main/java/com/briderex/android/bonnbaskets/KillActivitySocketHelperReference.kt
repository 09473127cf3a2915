/*
 * Hand-written bound, mutable Kotlin property reference to the activity's socketHelper; get and
 * set read and write that field on the activity given to the constructor.
 */
package com.briderex.android.bonnbaskets

import com.briderex.android.socket.SocketHelper
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class KillActivitySocketHelperReference(activity: TrainingActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (this.receiver as TrainingActivity).socketHelper
    }

    /**
     * Fails with a cast exception when value is null or not a SocketHelper.
     */
    override fun set(value: Any?) {
        (this.receiver as TrainingActivity).socketHelper = value as SocketHelper
    }

    override val name: String
        get() = "socketHelper"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TrainingActivity::class.java)
    }

    /**
     * JVM getter name and descriptor that identify the property to Kotlin reflection.
     */
    override fun getSignature(): String {
        return "getSocketHelper()Lcom/briderex/android/socket/SocketHelper;"
    }
}
