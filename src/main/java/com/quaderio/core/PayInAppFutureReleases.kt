/*
 * Fetches future releases from the getSplitterFutureRelease cloud function. It sends the driver's
 * token and splitters under the key splitter and returns the map.
 */
package com.quaderio.core

import com.parse.ParseCloud

internal suspend fun payInAppFutureReleases() =
    ParseDriver.getToken()?.let {
        // Throws Error when there is no token or the cloud call returns null.
        ParseCloud.callFunction<HashMap<String, Any>>(
            "getSplitterFutureRelease",
            mapOf("token" to it, "splitter" to ParseDriver.getSplitters())
        )
    } ?: throw Error("No token available")
