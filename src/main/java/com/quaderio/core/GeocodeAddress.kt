/*
 * Sends an address description to the Parse Cloud function geocodeSimpleSearch and returns its
 * list of Doubles unchanged.
 */
package com.quaderio.core

import com.parse.ParseCloud

/** Geocodificação de endereço via Parse Cloud. */
internal suspend fun geocodeAddress(description: String): ArrayList<Double>? {
    return ParseCloud.callFunction<ArrayList<Double>>(
        "geocodeSimpleSearch",
        mapOf(
            "descricao" to description
        )
    )
}
