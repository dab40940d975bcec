/*
 * Implemented by the reset screen; the presenter calls each method on the main thread, and
 * lockScreen before any sign-in.
 */
package com.quaderio.ui.account.forgotpassword

/**
 * Callbacks the presenter uses to drive the password reset screen.
 */
interface ForgotPasswordView {
    fun showMessage(messageCode: Int)
    fun navigateToMain()
    fun saveCurrentUrl()
    fun showLogoutDialog()
    fun lockScreen()
}
