/*
 * Binds one SessionManager and presents its instance property as a mutable Kotlin property
 * reference, forwarding get and set straight to that manager's field.
 */
package com.quaderio.core

import com.parse.ParseObject
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class InstancePropertyRefAlt(sessionManager: SessionManager) : MutablePropertyReference0(sessionManager) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SessionManager::class.java)
    }

    /**
     * Names the JVM getter getInstance with ParseObject as its return type, so reflection sees the
     * accessor behind the instance property.
     */
    override fun getSignature(): String = "getInstance()Lcom/parse/ParseObject;"

    override val name: String get() = "instance"
    override fun get(): Any? {
        return (receiver as SessionManager).instance
    }

    override fun set(value: Any?) {
        (receiver as SessionManager).instance = value as ParseObject?
    }
}
