package com.quaderio.ui.signup.datauser

import com.quaderio.ui.registration.SignUpView

interface DataUserView : SignUpView {
    fun showStates(list: List<String>)
    fun showCities(list: List<String>)
    fun showGenders(list: List<String>)
    fun openTerms(terms: String)
    fun fillPhone(phone: String)
    fun showErrorMessage(messageId: Int)
    fun hideForm()
    fun setClientMode(hasCpf: Boolean)
}
