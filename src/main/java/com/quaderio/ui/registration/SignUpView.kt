/*
 * Contract the registration steps implement so a SignUpPresenter can move input focus, switch
 * steps, open dialogs and report uploaded documents or skipped photos.
 */
package com.quaderio.ui.registration

import com.parse.ParseFile

/**
 * Callbacks shared by the registration steps (data, documents, finish).
 */
interface SignUpView {
    fun onInputFocus(focusInput: Int, messageCode: Int)
    fun navigateToStep(stepCode: Int)
    fun navigateWithClient(isClient: Boolean, stepCode: Int)
    fun navigateWithArgs(isClient: Boolean, isBike: Boolean, stepCode: Int)
    fun showCancelDialog(presenter: SignUpPresenter<*>)
    /**
     * The document map may be null.
     */
    fun onDocsUploaded(docsUser: MutableMap<String, ParseFile>?, retryTakePhotos: Boolean, isBike: Boolean)
    fun onPhotosSkipped(presenter: SignUpPresenter<*>)

    /**
     * Ends the step without going on (the camera permission was refused for good): the data kept
     * on the device is restored, then the photos are skipped.
     */
    fun finishStep(presenter: SignUpPresenter<*>) {
        // The default body only calls tryRestoreDataLocal on the presenter passed in, which works
        // for any type argument of SignUpPresenter.
        presenter.tryRestoreDataLocal()
    }
}
