package com.quaderio.ui.signin

import com.mobapps.driver.gocar.R
import com.quaderio.core.Driver
import com.quaderio.core.ParseDriver
import com.quaderio.core.base.BasePresenter
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.utils.runOnMainThread
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.launch

/**
 * Sign-in in two steps: the phone (the back end's checkPhone tells driver, passenger or no
 * account), then the password.
 */
class SignInPresenter(private val view: SignInView) : BasePresenter() {

    fun signIn(phone: String, password: String, passwordShown: Boolean) {
        val digits = phone.filter { it.isDigit() }
        if (digits.length !in 10..11) {
            view.showFieldError(2, R.string.fragment_sign_in_invalid_phone)
            return
        }
        if (passwordShown && password.isBlank()) {
            view.showFieldError(1, R.string.fragment_sign_in_empty_password)
            return
        }
        launch {
            try {
                @Suppress("UNCHECKED_CAST")
                val account = ParseCloud.callFunction<Any>("checkPhone", hashMapOf("phone" to digits)) as Map<String, Any?>
                val type = account["type"] as String?
                when {
                    type == "driver" && account["blocked"] == true -> runOnMainThread { view.showLogoutDialog() }
                    type == "none" -> showDocuments(phone)
                    !passwordShown -> runOnMainThread {
                        if (type == "passenger") view.showPassengerAccountDialog()
                        view.showPasswordField()
                    }
                    else -> logIn(phone, account["username"] as String, password, type == "passenger")
                }
            } catch (e: ParseException) {
                e.printStackTrace()
                runOnMainThread {
                    when (e.code) {
                        ParseException.OBJECT_NOT_FOUND -> view.showFieldError(1, R.string.fragment_sign_in_wrong_password)
                        ParseException.CONNECTION_FAILED -> view.showErrorMessage(R.string.fragment_sign_in_connection_error)
                        else -> view.showErrorMessage(R.string.fragment_sign_in_error_message)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showErrorMessage(R.string.fragment_sign_in_error_message) }
            }
        }
    }

    private suspend fun showDocuments(phone: String) {
        val config = AppConfigHolder.config()
        val docs = ArrayList<String>()
        val documents = config.documents
        val titles = config.documentosMotorista
        if (documents != null) documents.forEach { docs.add(it.title) }
        else if (titles != null) for (i in 0 until titles.length()) docs.add(titles.getString(i))
        runOnMainThread { view.showDocumentsDialog(phone, docs) }
    }

    private suspend fun logIn(phone: String, username: String, password: String, passenger: Boolean) {
        ParseUser.logIn(username, password)
        // A passenger signed in goes on to register as a driver (client mode of the data step).
        if (passenger) {
            showDocuments(phone)
            return
        }
        ParseDriver.initialize()
        when {
            Driver.isBlocked() -> {
                ParseDriver.logOut()
                runOnMainThread { view.showLogoutDialog() }
            }
            !Driver.isActive() -> {
                ParseDriver.logOut()
                runOnMainThread { view.navigateToFinish() }
            }
            else -> runOnMainThread { view.navigateToMain() }
        }
    }
}
