/*
 * Exposes a SessionManager's instance property as a bound, zero-argument mutable Kotlin property
 * reference, so the property can be read, written and described reflectively by owner class, name
 * and JVM getter signature.
 */
package com.quaderio.core

import com.parse.ParseObject
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class InstancePropertyRef(sessionManager: SessionManager) :
    MutablePropertyReference0(sessionManager) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SessionManager::class.java)
    }

    override fun getSignature(): String {
        return "getInstance()Lcom/parse/ParseObject;"
    }

    override val name: String get() {
        return "instance"
    }
    override fun get(): Any? {
        return (receiver as SessionManager).instance
    }

    /**
     * A null value passes the cast and clears instance, while any non-null value that is not a
     * ParseObject throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as SessionManager).instance = value as ParseObject?
    }
}
