/*
 * Handles the reset page's two calls: keeping the page's current URL once it reports its second
 * part, and signing the driver in with the credentials typed there. Both run in the presenter's
 * coroutine scope, and every view call is wrapped in runOnMainThread. A sign-in locks the screen,
 * then logs in with Parse and reloads the driver. The driver's flags then decide between the main
 * screen and signing out again.
 */
package com.quaderio.ui.account.forgotpassword

import com.mobapps.driver.gocar.R
import com.quaderio.core.Driver
import com.quaderio.core.ParseDriver
import com.quaderio.core.base.BasePresenter
import com.quaderio.utils.runOnMainThread
import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.launch

/**
 * Answers the reset page's JavaScript bridge: the page's second part and the log in from the page.
 * The bridge calls arrive on the WebView's thread, so the view is reached on the main thread.
 */
class ForgotPasswordPresenter(private val view: ForgotPasswordView) : BasePresenter() {

    /**
     * Only the text "true", in any case, saves the URL; null or any other text does nothing.
     */
    fun isSecondPart(value: String?) {
        if (value?.toBoolean() == true) launch { runOnMainThread { view.saveCurrentUrl() } }
    }

    fun loginInApp(username: String?, pass: String?) {
        launch {
            if (username.isNullOrBlank() || pass.isNullOrBlank()) {
                runOnMainThread { view.showMessage(R.string.activity_forgot_password_login_error) }
                return@launch
            }
            runOnMainThread { view.lockScreen() }
            try {
                ParseUser.logIn(username, pass)
                ParseDriver.initialize()
                // Blocked is checked before active, so a driver who is both gets the logout
                // dialog, not the disabled message.
                when {
                    Driver.isBlocked() -> {
                        ParseDriver.logOut()
                        runOnMainThread { view.showLogoutDialog() }
                    }
                    !Driver.isActive() -> {
                        ParseDriver.logOut()
                        runOnMainThread { view.showMessage(R.string.activity_forgot_password_account_disabled) }
                    }
                    else -> runOnMainThread { view.navigateToMain() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread {
                    // Only a Parse connection failure gets the connection message; any other
                    // exception from logIn or initialize shows the generic login error.
                    view.showMessage(
                        if (e is ParseException && e.code == ParseException.CONNECTION_FAILED) R.string.fragment_sign_in_connection_error
                        else R.string.activity_forgot_password_login_error
                    )
                }
            }
        }
    }
}
