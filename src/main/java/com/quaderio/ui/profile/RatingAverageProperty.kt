/*
 * Wraps a ProfilePresenter as a bound, mutable property reference to its ratingAverage string,
 * reading and writing that property directly on the presenter it was built with.
 */
package com.quaderio.ui.profile

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RatingAverageProperty(receiver: ProfilePresenter) : MutablePropertyReference0Impl(receiver, ProfilePresenter::class.java, "ratingAverage", "getRatingAverage()Ljava/lang/String;", 0) {

    override fun get(): Any? {
        return (this.receiver as ProfilePresenter).ratingAverage
    }

    override fun set(value: Any?) {
        (this.receiver as ProfilePresenter).ratingAverage = value as String?
    }
}
