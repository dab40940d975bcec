/*
 * Writes each event to the log at info level as its name followed by the parameter map; event and
 * logEvent do the same thing.
 */
package com.quaderio.utils

import android.util.Log

/**
 * App events. Firebase Analytics is not on the class path, so the events go to the log.
 */
object Analytics {
    private const val TAG = "Analytics"

    fun logEvent(name: String, params: Map<String, String>) {
        Log.i(TAG, "$name $params")
    }

    fun event(name: String, params: Map<String, String>) = logEvent(name, params)
}
