/*
 * Callbacks through which the sign-in presenter drives the screen; SignInFragment implements them.
 */
package com.quaderio.ui.signin

interface SignInView {

    fun showPassengerAccountDialog()
    fun showDocumentsDialog(phone: String, docs: ArrayList<String>)
    fun navigateToMain()
    fun navigateToFinish()
    fun showFieldError(focusInput: Int, messageCode: Int)
    fun showErrorMessage(messageCode: Int)
    fun showLogoutDialog()
    fun showPasswordField()
}
