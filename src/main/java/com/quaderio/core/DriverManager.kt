/*
 * Gives DriverLog the loaded row; refresh can fill it from the device's pinned rows through a
 * local query.
 */
package com.quaderio.core

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/** Access to the loaded driver's row for the pieces that only need the row (DriverLog). */
object DriverManager {

    /** With no row loaded yet, takes the signed-in user's row kept on the device, if any. */
    fun refresh(): DriverManager {
        // Unlike Driver.restoreDataLocal, this takes only the pinned row whose user is the
        // signed-in user. On failure nothing is loaded and the error is printed.
        if (!isInitialized() && ParseUser.getCurrentUser() != null) {
            try {
                ParseDriver.setDriverUser(ParseQuery.getQuery<ParseObject>("Taxista")
                    .fromPin(ParseDriver.DRIVER_PIN)
                    .whereEqualTo("user", ParseUser.getCurrentUser()).first)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return this
    }

    fun isInitialized(): Boolean = ParseDriver.cachedUser?.objectId != null

    fun getDriver(): ParseObject = ParseDriver.driverUser
}
