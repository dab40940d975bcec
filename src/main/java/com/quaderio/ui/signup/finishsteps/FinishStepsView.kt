/*
 * Callbacks a presenter calls on the final sign-up screen; they add message, phone and error
 * displays to SignUpView.
 */
package com.quaderio.ui.signup.finishsteps

import com.quaderio.ui.registration.SignUpView

interface FinishStepsView : SignUpView {
    fun showFinishMessage(messageCode: Int)
    fun showDriverMessage(message: String)
    fun showReferrerError(messageCode: Int)
    fun showContactPhone(phone: String)
    fun showSaveDocumentsError(isClient: Boolean, isBike: Boolean)
}
