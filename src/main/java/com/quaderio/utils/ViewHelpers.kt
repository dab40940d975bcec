/*
 * Each function only forwards to an extension with a different name, so the behaviour lives in
 * those extensions; runDelayed is the one helper with its own body.
 */
package com.quaderio.utils

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.parse.ParseGeoPoint
import java.util.Date

// Other names the screens and core use for the helpers in KotlinExtensions.kt.

fun View.setVisible() = visible()

fun View.setGone() = gone()

/**
 * Passes an empty completion block.
 */
fun collapseWidth(view: View) = view.collapseWidth {}

fun dpInPx(dp: Int): Int = dp.dpInPx

fun locationToLatLng(location: Location): LatLng = location.LatLng

fun ParseGeoPoint.parseGeoPointToLatLng(): LatLng = this.LatLng

/**
 * May return null, like utcTime.
 */
fun Date.toUtcDate(): Date? = utcTime()

/**
 * Suspends like runOnMainThread, so it can only be called from a coroutine.
 */
suspend fun runOnMain(callback: () -> Unit) = runOnMainThread(callback)

/**
 * Runs [runnable] on the main thread after [delayMillis].
 */
fun runDelayed(delayMillis: Long, runnable: Runnable): Boolean =
    Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis)
