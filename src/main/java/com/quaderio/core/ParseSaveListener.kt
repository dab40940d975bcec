/*
 * Callback pair reporting whether a save succeeded or failed with its ParseException.
 */
package com.quaderio.core

import com.parse.ParseException

/** Outcome of ParseDriver.saveAsync. */
interface ParseSaveListener {
    fun onSuccess()
    fun onFailure(e: ParseException)
}
