/*
 * Wraps a ProfilePresenter as a bound, mutable property reference to its finishedRides string,
 * reading and writing that property directly on the presenter it was built with.
 */
package com.quaderio.ui.profile

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FinishedRidesProperty(receiver: ProfilePresenter) : MutablePropertyReference0Impl(receiver, ProfilePresenter::class.java, "finishedRides", "getFinishedRides()Ljava/lang/String;", 0) {

    override fun get(): Any? {
        return (this.receiver as ProfilePresenter).finishedRides
    }

    override fun set(value: Any?) {
        (this.receiver as ProfilePresenter).finishedRides = value as String?
    }
}
