/*
 * Calls the getSplittersBalance cloud function with the driver's token and splitters, and returns
 * the resulting map.
 */
package com.quaderio.core

import com.parse.ParseCloud

/**
 * Throws Error when there is no token or the cloud call returns null.
 */
internal suspend fun payInAppBalance() = ParseDriver.getToken()?.let {
    ParseCloud.callFunction<HashMap<String, Any>>(
        "getSplittersBalance",
        mapOf("token" to it, "splitters" to ParseDriver.getSplitters())
    )
} ?: throw Error("No token available")
