/*
 * Runs a sign-in screen that asks for a phone number and then a password, passes the input to
 * SignInPresenter and implements SignInView so the presenter can answer with errors, dialogs or
 * navigation. onViewCreated sets up the views and listeners before it creates the presenter. Each
 * submit turns on a loading state (spinner shown, submit text hidden), and the callbacks that end
 * the attempt turn it off. The password container starts hidden and is revealed by
 * showPasswordField. Any edit to the phone number hides and clears it again, so signIn's third
 * argument tells the presenter which step the user is on.
 */
package com.quaderio.ui.signin

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.quaderio.ui.account.forgotpassword.ForgotPasswordActivity
import com.quaderio.ui.main.MainActivity
import com.quaderio.utils.MaskFormatter
import com.quaderio.utils.gone
import com.quaderio.utils.visible
import kotlinx.android.synthetic.main.fragment_sign_in.*

class SignInFragment : Fragment(), SignInView {

    // Assigned at the end of onViewCreated; since it is lateinit, any use before that throws.
    private lateinit var presenter: SignInPresenter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        bindListeners()
        presenter = SignInPresenter(this)
    }

    private fun setupViews() {
        // The pattern has eleven digit slots. The phone text later sent to the presenter is read
        // as displayed, so it includes whatever this formatter inserts.
        txtInputPhone.addTextChangedListener(MaskFormatter.createTextWatcher("(##)#####-####", txtInputPhone))
        // ORing in the underline flag keeps the paint flags the view already has.
        forgotPassword.paintFlags = forgotPassword.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        txtVersioCode.text = getString(R.string.fragment_sign_in_version_number, BuildConfig.VERSION_NAME)
        // Hidden at start, so the first submit passes false as the password-step flag.
        containerPassword.gone()

        hideLoading()
    }

    private fun bindListeners() {
        signIn.setOnClickListener {
            // Clears the previous attempt's field errors before a new one starts, so old messages
            // do not stay on screen.
            clearErrors()
            showLoading()
            // Any view in the window can supply the token that dismisses the keyboard; the
            // password field is used here.
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(txtInputPassword.windowToken, 0)
            // The flag is true only if showPasswordField revealed the container and no phone edit
            // has hidden it since.
            presenter.signIn(
                txtInputPhone?.text.toString(),
                txtInputPassword?.text.toString(),
                containerPassword.visibility == View.VISIBLE
            )
        }

        forgotPassword.setOnClickListener {
            startActivity(Intent(context, ForgotPasswordActivity::class.java))
        }

        txtInputPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // A phone edit makes the password step invalid: the typed password is dropped and
                // the container hidden, so the next submit is a phone-only attempt.
                txtInputPassword?.setText(null)
                containerPassword?.gone()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        txtInputPhone.apply {
            // When the field gains focus it forces the soft keyboard open and shows the
            // placeholder hint. When it loses focus the hint is emptied.
            onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.toggleSoftInput(
                            InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY
                        )
                    txtInputPhone?.hint = getString(R.string.fragment_sign_in_phone_placeholder)
                } else {
                    txtInputPhone?.hint = ""
                }
            }
        }

        // If focus is granted, the listener above runs and opens the keyboard on entry.
        txtInputPhone.requestFocus()
    }

    private fun showLoading() {
        pgSubmitData?.visible()
        txtSubmitData?.gone()
    }

    private fun hideLoading() {
        pgSubmitData?.gone()
        txtSubmitData?.visible()
    }

    // Non-cancelable: only the OK button, which just dismisses, closes it.
    override fun showLogoutDialog() {
        hideLoading()
        AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setTitle(getString(R.string.fragment_sign_in_log_out_dialog_title))
            .setMessage(getString(R.string.fragment_sign_in_log_out_dialog_message, getString(R.string.app_name)))
            .setPositiveButton(getString(R.string.fragment_sign_in_log_out_ok), null).show()
    }

    override fun showErrorMessage(messageCode: Int) {
        hideLoading()
        Toast.makeText(context, getString(messageCode), Toast.LENGTH_LONG).show()
    }

    // focusInput 2 puts the error on the phone EditText and 1 puts it on the password layout. Any
    // other value shows nothing but still ends loading.
    override fun showFieldError(focusInput: Int, messageCode: Int) {
        hideLoading()
        when (focusInput) {
            2 -> txtInputPhone.error = getString(messageCode)
            1 -> txtLayoutPassword.error = getString(messageCode)
        }
    }

    private fun clearErrors() {
        txtLayoutPhone?.isErrorEnabled = false
        txtLayoutPassword?.isErrorEnabled = false
    }

    // Does nothing when detached from a context. Finishing the host activity means Back does not
    // return to sign-in.
    override fun navigateToMain() {
        context?.let {
            startActivity(MainActivity.newIntent(it))
            hideLoading()
            activity?.finish()
        }
    }

    override fun navigateToFinish() {
        txtInputPassword.setText(null)

        val bundle = Bundle()
        // The finish destination receives registerActive = false.
        bundle.putBoolean("registerActive", false)

        view?.let {
            Navigation.findNavController(it).navigate(R.id.action_fragment_sign_in_to_fragment_finish, bundle)
        }
    }

    // Loading stays on while the dialog is open. OK navigates to the user-data destination with
    // the phone number, and Cancel only ends loading. Taps outside the dialog do not close it.
    override fun showDocumentsDialog(phone: String, docs: java.util.ArrayList<String>) {
        val builder = AlertDialog.Builder(requireContext())
            .setView(buildDocumentsView(docs))
        builder.setPositiveButton(R.string.ok) { _, _ ->
            val bundle = Bundle()
            bundle.putString("phone", phone)
            view?.let { Navigation.findNavController(it).navigate(R.id.action_signInFragment_to_dataUserFragment, bundle) }
            hideLoading()
        }
        builder.setNegativeButton(R.string.cancel) { _, _ ->
            hideLoading()
        }
        builder.create().also { dialog ->
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
        }
    }

    override fun showPassengerAccountDialog() {
        hideLoading()
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.fragment_sign_in_has_passenger_account_dialog_title))
            .setMessage(getString(R.string.fragment_sign_in_has_passenger_account_message))
            .setPositiveButton(R.string.ok, null)
            .create().show()
    }

    // An empty list shows the simple message and hides the list. Otherwise each string becomes one
    // row, so ["A", "B"] gives two rows under the fuller message.
    private fun buildDocumentsView(documents: java.util.ArrayList<String>): View {
        val dialogLayout = requireActivity().layoutInflater.inflate(R.layout.dialog_new_account, null)

        val txtMessage = dialogLayout.findViewById<TextView>(R.id.txtMessage)
        val listDocsRequired = dialogLayout.findViewById<ListView>(R.id.listDocsRequired)

        if (documents.size == 0) {
            txtMessage.text = getString(R.string.fragment_sign_in_no_have_account_message_simple)
            listDocsRequired.gone()
        } else {
            txtMessage.text = getString(R.string.fragment_sign_in_no_have_account_message)
            val docsRequired: ArrayAdapter<String> = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item, documents
            )
            listDocsRequired.adapter = docsRequired
        }

        return dialogLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    // The presenter calls this when the entered phone needs a password. Focusing the field moves
    // the cursor straight to it.
    override fun showPasswordField() {
        containerPassword?.visible()
        txtInputPassword?.requestFocus()
    }
}
