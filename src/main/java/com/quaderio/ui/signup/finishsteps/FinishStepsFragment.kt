package com.quaderio.ui.signup.finishsteps

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.navigation.Navigation
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R
import com.quaderio.core.Driver
import com.quaderio.ui.registration.RegistrationFragment
import com.quaderio.utils.gone
import com.quaderio.utils.setVisible
import org.json.JSONObject

/**
 * Finish step: the optional referrer, then the driver is saved (inactive) with its documents and
 * the registration message is shown. Reached from the documents step, or from sign-in for a
 * driver whose registration is pending (registerActive false: only the message).
 */
class FinishStepsFragment : RegistrationFragment(), FinishStepsView {

    private val presenter = FinishStepsPresenter(this)
    private var started = false
    private var finished = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_finish_steps, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val registerActive = arguments?.get("registerActive") as Boolean?
        view.findViewById<Button>(R.id.btnFinish).setOnClickListener { onFinishClicked() }
        if (registerActive == false || arguments?.getBoolean("retryTakePhotos") == true) start()
    }

    private fun onFinishClicked() {
        val referrer = requireView().findViewById<TextInputEditText>(R.id.txtInputReferrer).text.toString()
        requireView().findViewById<TextInputLayout>(R.id.txtLayoutReferrer).isErrorEnabled = false
        when {
            finished -> view?.let { Navigation.findNavController(it).popBackStack(R.id.fragmentLoginInit, false) }
            started -> {
                showLoading()
                presenter.saveReferrer(referrer)
            }
            referrer.isNotBlank() && referrer.length < 8 ->
                showReferrerError(R.string.fragment_email_referrer_invalid_size_message)
            else -> {
                if (referrer.isNotBlank()) Driver.setReferrer(JSONObject().put("id", referrer))
                start()
            }
        }
    }

    private fun start() {
        started = true
        showLoading()
        presenter.initPresenter(
            arguments?.getSerializable("docsUser"),
            arguments?.get("registerActive") as Boolean?,
            arguments?.getBoolean("isBike") ?: false,
            arguments?.getBoolean("retryTakePhotos") ?: false
        )
    }

    private fun showLoading() {
        view?.findViewById<ProgressBar>(R.id.progressFinish)?.setVisible()
        view?.findViewById<Button>(R.id.btnFinish)?.gone()
    }

    private fun showMessage(message: String) {
        finished = true
        view?.findViewById<ProgressBar>(R.id.progressFinish)?.gone()
        view?.findViewById<View>(R.id.txtLayoutReferrer)?.gone()
        view?.findViewById<TextView>(R.id.txtFinishMessage)?.apply {
            text = message
            setVisible()
        }
        view?.findViewById<Button>(R.id.btnFinish)?.apply {
            setText(R.string.ok)
            setVisible()
        }
    }

    override fun showFinishMessage(messageCode: Int) {
        showMessage(getString(messageCode))
    }

    override fun showDriverMessage(message: String) {
        showMessage(message)
    }

    override fun showReferrerError(messageCode: Int) {
        view?.findViewById<ProgressBar>(R.id.progressFinish)?.gone()
        view?.findViewById<Button>(R.id.btnFinish)?.setVisible()
        view?.findViewById<TextInputLayout>(R.id.txtLayoutReferrer)?.error = getString(messageCode)
    }

    override fun showContactPhone(phone: String) {
        view?.findViewById<TextView>(R.id.txtContactPhone)?.apply {
            text = getString(R.string.fragment_finish_steps_contact_phone, phone)
            setVisible()
        }
    }

    override fun showSaveDocumentsError(isClient: Boolean, isBike: Boolean) {
        view?.findViewById<ProgressBar>(R.id.progressFinish)?.gone()
        // The driver is saved: only the photos are taken and sent again.
        AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setMessage(R.string.fragment_finish_steps_save_documents_error)
            .setPositiveButton(R.string.ok) { _, _ ->
                val arguments = Bundle().apply {
                    putBoolean("isClient", isClient)
                    putBoolean("isBike", isBike)
                    putBoolean("retryTakePhotos", true)
                }
                view?.let { Navigation.findNavController(it).navigate(R.id.action_fragment_finish_to_fragment_docs, arguments) }
            }
            .show()
    }
}
