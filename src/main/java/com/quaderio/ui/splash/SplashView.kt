/*
 * Implemented by the splash screen; SplashPresenter calls hideErrorViews at each load, then one
 * navigation, dialog or error method.
 */
package com.quaderio.ui.splash

/**
 * Callbacks the presenter uses to drive the splash screen.
 */
interface SplashView {
    fun navigateToLogin()
    fun navigateToMain()
    fun showSessionInvalidDialog()
    fun hideErrorViews()
    fun showConnectionError()
    fun showLoadingError()
    fun showUpdateRequired()
}
