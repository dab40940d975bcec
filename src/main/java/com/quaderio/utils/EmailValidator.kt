/*
 * Checks an address against Android's EMAIL_ADDRESS pattern and treats null, empty or blank input
 * as invalid.
 */
package com.quaderio.utils

import android.util.Patterns

object EmailValidator {

    fun isValidEmail(email: String?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
