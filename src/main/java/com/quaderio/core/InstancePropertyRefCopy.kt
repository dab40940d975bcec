/*
 * Wraps SessionManager.instance in a bound mutable property reference whose owner, name and
 * signature describe that property, and whose get and set act on the manager passed in.
 */
package com.quaderio.core

import com.parse.ParseObject
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class InstancePropertyRefCopy(sessionManager: SessionManager) :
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


    /**
     * The cast to SessionManager holds because the constructor accepts only a SessionManager as
     * the receiver.
     */
    override fun get(): Any? {
        return (receiver as SessionManager).instance
    }

    /**
     * Throws ClassCastException for a non-ParseObject value.
     */
    override fun set(value: Any?) {
        (receiver as SessionManager).instance = value as ParseObject?
    }
}
