/*
 * Base class for sign-up step screens that moves between steps with the Navigation component,
 * passing client, bike and document data as bundle arguments. Each navigation runs only while the
 * fragment has a view; otherwise the call does nothing. Confirming cancel or skipping photos logs
 * out through the presenter, clears saveInLocal and returns to the login start screen.
 */
package com.quaderio.ui.registration

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.mobapps.driver.gocar.R
import com.quaderio.utils.Analytics
import com.parse.ParseFile
import java.io.Serializable

abstract class RegistrationFragment : Fragment(), SignUpView {

    /**
     * Protected so subclasses can check it; starts true and turns false once the user confirms
     * cancel or skips photos.
     */
    protected var saveInLocal = true

    override fun onInputFocus(focusInput: Int, messageCode: Int) {
    }

    override fun navigateToStep(stepCode: Int) {
        view?.let {
            Navigation.findNavController(it).navigate(stepCode)
        }
    }

    override fun navigateWithClient(isClient: Boolean, stepCode: Int) {
        val bundle = Bundle()
        bundle.putBoolean("isClient", isClient)

        view?.let {
            Navigation.findNavController(it).navigate(stepCode, bundle)
        }
    }

    override fun navigateWithArgs(isClient: Boolean, isBike: Boolean, stepCode: Int) {
        val arguments = Bundle()
        arguments.putBoolean("isClient", isClient)
        arguments.putBoolean("isBike", isBike)

        view?.let {
            Navigation.findNavController(it).navigate(stepCode, arguments)
        }
    }

    override fun showCancelDialog(presenter: SignUpPresenter<*>) {
        val cancelDialog = AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.dialog_title_cancel_sign_Up))
                .setMessage(getString(R.string.dialog_message_cancel_sign_Up))

        cancelDialog.setPositiveButton(R.string.fragment_sign_up_confirm_label) { _, _ ->
            presenter.forceLogout()
            Analytics.logEvent("registration", mapOf("status" to "aborted"))
            // Cleared before popping back so a screen's later teardown can see the flow was
            // abandoned.
            saveInLocal = false
            view?.let {
                // With inclusive false, fragmentLoginInit stays on the stack and every
                // registration screen above it is removed.
                Navigation.findNavController(it).popBackStack(R.id.fragmentLoginInit, false)
            }
        }

        // A null listener means the cancel button only dismisses the dialog and leaves the flow as
        // is.
        cancelDialog.setNegativeButton(R.string.fragment_sign_up_cancel_label, null)
        cancelDialog.create().show()
    }

    override fun onDocsUploaded(docsUser: MutableMap<String, ParseFile>?, retryTakePhotos: Boolean, isBike: Boolean) {
        val arguments = Bundle().apply {
            // When docsUser is null, the key is left out rather than stored as a null value.
            if (docsUser != null) {
                putSerializable("docsUser", docsUser as Serializable)
            }
            putBoolean("retryTakePhotos", retryTakePhotos)
            putBoolean("isBike", isBike)
        }

        Analytics.logEvent("registration", mapOf("status" to "docs_picture_took_successfully"))

        view?.let {
            Navigation.findNavController(it).navigate(R.id.action_fragment_docs_to_fragment_finish, arguments)
        }
    }

    /**
     * Same exit as a confirmed cancel, but with no dialog and no analytics event.
     */
    override fun onPhotosSkipped(presenter: SignUpPresenter<*>) {
        presenter.forceLogout()
        saveInLocal = false
        view?.let {
            Navigation.findNavController(it).popBackStack(R.id.fragmentLoginInit, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
