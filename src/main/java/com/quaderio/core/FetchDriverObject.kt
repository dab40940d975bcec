/*
 * Suspends until ParseDriver's driver object is fetched, returning that ParseObject.
 */
package com.quaderio.core

import com.parse.ParseObject

internal suspend fun fetchDriverObject(): ParseObject = ParseDriver.driver.fetch()
