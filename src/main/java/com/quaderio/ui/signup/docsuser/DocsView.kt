package com.quaderio.ui.signup.docsuser

import com.quaderio.ui.registration.SignUpView

interface DocsView : SignUpView {
    fun updateTabIndicators(isClient: Boolean)
    fun showDocument(documentCode: String)
    fun showError(errorCode: Int)
}
