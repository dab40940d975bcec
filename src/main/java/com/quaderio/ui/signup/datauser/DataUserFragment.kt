/*
 * Collects a sign-up applicant's personal data and hands it to DataUserPresenter, which validates
 * it and answers through the DataUserView callbacks. onViewCreated starts the presenter with the
 * "phone" argument, installs input masks and listeners, and shows the continue button. Picking a
 * state asks the presenter for cities, and showCities re-enables the city field. Continue passes
 * the text fields to presenter.register. The date, state and city are reported separately as they
 * are picked. Every outcome callback (onInputFocus, showErrorMessage, navigateWithClient) swaps
 * the loading animation back to the continue label.
 */
package com.quaderio.ui.signup.datauser

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Toast

import com.mobapps.driver.gocar.R
import com.quaderio.ui.registration.RegistrationFragment
import com.quaderio.utils.MaskFormatter
import com.quaderio.utils.setGone
import com.quaderio.utils.setVisible

import kotlinx.android.synthetic.main.fragment_data_user.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DataUserFragment : RegistrationFragment(), DataUserView {

    private val presenter = DataUserPresenter(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_data_user, container, false)


    /**
     * Clears the date, state and city text before pausing, so after returning the user must pick
     * them again; the other fields keep their text.
     */
    override fun onPause() {
        clearFields()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.start(arguments?.getString("phone"))
        setupInputMasks()
        setupListeners()
        showContinueButton()
    }

    private fun clearErrors() {
        txtLayoutPhone.isErrorEnabled = false
        txtLayoutName.isErrorEnabled = false
        txtLayoutRg.isErrorEnabled = false
        txtLayoutCpf.isErrorEnabled = false
        txtLayoutDt.isErrorEnabled = false
        txtLayoutState.isErrorEnabled = false
        txtLayoutGenders.isErrorEnabled = false
    }

    private fun clearFields() {
        txtInputDt.setText(null)
        txtInputState.setText(null)
        txtInputCity.setText(null)
    }

    /**
     * Birth date and state are not passed here; the presenter already received them through
     * onBirthDateSelected and onStateSelected. The loading animation stays until the presenter
     * calls back with a result.
     */
    private fun submitForm() {
        clearErrors()
        showContinueLoading()

        presenter.register(
            txtInputName.text.toString(),
            txtInputPhone.text.toString(),
            txtInputRg.text.toString(),
            txtInputCpf.text.toString(),
            txtInputCity.text.toString(),
            checkBoxTerms.isChecked,
            txtInputGenders.text.toString()
        )
    }

    private fun showContinueButton() {
        btnContinueLoadingAnimation.setGone()
        btnContinueText.setVisible()
    }

    /**
     * Besides the masks, this colours the terms text and locks the phone and city inputs. Phone
     * stays locked because fillPhone supplies it. City stays locked until showCities enables it.
     */
    private fun setupInputMasks() {
        txtInputCpf.apply {
            addTextChangedListener(MaskFormatter.createTextWatcher("###.###.###-##", this))
        }

        txtInputPhone.apply {
            addTextChangedListener(MaskFormatter.createTextWatcher("(##)#####-####", this))
        }

        val terms = getString(R.string.aceitar_termos)
        // Colours the terms part of the acceptance text
        SpannableString(terms).apply {
            // Colours characters 27 up to but not including 34. setSpan throws if the resource
            // string is shorter than 34 characters.
            setSpan(ForegroundColorSpan(Color.BLUE), 27, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            txtTerms.text = this
        }

        txtLayoutCity.isEnabled = false
        txtLayoutPhone.isEnabled = false
    }

    private fun setupListeners() {
        txtTerms.setOnClickListener {
            presenter.onTermsClicked()
        }

        btnContinue.setOnClickListener {
            submitForm()
        }

        // Choosing a state drops the previous city list and text. The city layout is disabled
        // before calling the presenter, so a showCities call, even a synchronous one, re-enables
        // it afterwards.
        txtInputState
            .setOnItemClickListener { adapterView, _, position, _ ->
                txtInputCity.apply {
                    setAdapter(null)
                    setText("")
                }
                txtLayoutCity.setVisible()
                txtLayoutCity.isEnabled = false
                txtLayoutState.isErrorEnabled = false
                presenter.onStateSelected(adapterView.adapter.getItem(position) as String)
            }

        txtInputCity
            .setOnItemClickListener { adapterView, _, position, _ ->
                txtLayoutCity.isErrorEnabled = false
                presenter.onCitySelected(adapterView.adapter.getItem(position) as String)
            }

        txtInputPhone
            .setOnFocusChangeListener { _, hasFocus ->
                txtInputPhone.hint = if (hasFocus) {
                    getString(R.string.fragment_sign_in_phone_placeholder)
                } else {
                    ""
                }
            }

        txtInputDt
            .apply {
                // The first tap gives the field focus and opens the picker here. The layout is
                // disabled while the dialog is up and re-enabled on date set or cancel.
                setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        this.hint = getString(R.string.fragment_data_user_birth_date_placeholder)
                        txtLayoutDt.isEnabled = false
                        showDatePicker(view)
                    } else {
                        this.hint = ""
                    }
                }

                // Handles taps while the field already holds focus, when no focus change fires.
                setOnClickListener { view ->
                    if (view.isFocusable) {
                        txtLayoutDt.isEnabled = false
                        showDatePicker(view)
                    }
                }
            }

        btnClose.setOnClickListener {
            super.showCancelDialog(presenter)
        }
    }

    /**
     * Hides the keyboard, then opens a date picker that starts on today's date.
     */
    private fun showDatePicker(view: View) {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
            view.windowToken,
            0
        )

        val calendar = Calendar.getInstance()
        DatePickerDialog(
            view.context,
            R.style.DatePickerDialogTheme,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                calendar.set(year, month, day)

                txtInputDt.setText(
                    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar.time)
                )
                presenter.onBirthDateSelected(calendar.time)
                txtLayoutDt.isEnabled = true
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).apply {
            // Outside touches are ignored, so the dialog closes only by setting a date or
            // cancelling.
            setCanceledOnTouchOutside(false)
            setOnCancelListener {
                // Dropping focus on cancel lets the next tap fire the focus listener again.
                this@DataUserFragment.txtInputDt.clearFocus()
                this@DataUserFragment.txtLayoutDt.isEnabled = true
            }
            show()
        }
    }

    private fun showContinueLoading() {
        btnContinueLoadingAnimation.setVisible()
        btnContinueText.setGone()
    }

    override fun showStates(list: List<String>) {
        context?.let {
            ArrayAdapter(it, android.R.layout.simple_list_item_1, list).apply {
                txtInputState.setAdapter(this)
            }
        }
    }

    override fun openTerms(terms: String) {
        Intent(Intent.ACTION_VIEW).run {
            data = Uri.parse(terms)
            startActivity(this)
        }
    }

    override fun showGenders(list: List<String>) {
        context?.let {
            // With no key listener, the gender field cannot be typed in, so its value comes only
            // from the dropdown.
            txtInputGenders.keyListener = null
            ArrayAdapter(it, android.R.layout.simple_list_item_1, list).apply {
                txtInputGenders.setAdapter(this)
            }
            txtLayoutGenders.setVisible()
        }
    }

    override fun showCities(list: List<String>) {
        context?.let {
            // Enabling the layout here is the counterpart of the disable done when a state is
            // picked.
            txtLayoutCity.apply {
                isEnabled = true
            }
            ArrayAdapter(it, android.R.layout.simple_list_item_1, list).apply {
                txtInputCity.setAdapter(this)
            }
        }
    }

    override fun fillPhone(phone: String) {
        txtInputPhone.setText(phone)
    }

    /**
     * Restores the continue button first, so the form can be submitted again after the failure.
     */
    override fun showErrorMessage(messageId: Int) {
        showContinueButton()
        context?.let {
            Toast.makeText(it, getString(messageId), Toast.LENGTH_LONG).show()
        }
    }

    override fun hideForm() {
        // Uses a safe call so a callback arriving after the view is gone does nothing.
        layoutForm?.setGone()
    }

    override fun onInputFocus(focusInput: Int, messageCode: Int) {
        showContinueButton()
        // focusInput: 1 name, 2 phone, 3 rg, 4 cpf, 5 birth date, 6 state, 7 city, 8 gender
        when (focusInput) {
            1 -> {
                txtLayoutName.error =
                    getString(messageCode)
            }
            2 -> {
                txtLayoutPhone.error =
                    getString(messageCode)
            }
            3 -> {
                txtLayoutRg.error =
                    getString(messageCode)
            }
            4 -> {
                txtLayoutCpf.error =
                    getString(messageCode)
            }
            5 -> {
                txtLayoutDt.error =
                    getString(messageCode)
            }
            6 -> {
                txtLayoutState.error =
                    getString(messageCode)
            }
            7 -> {
                // For code 7, the "no cities available" message hides the city field and shows a
                // toast. Any other code shows the fixed select_city error instead of messageCode.
                when (messageCode) {
                    R.string.fragment_data_user_no_cities_available_message -> {
                        Toast.makeText(context, getString(messageCode), Toast.LENGTH_LONG).show()
                        txtLayoutCity.setGone()
                    }
                    else -> {
                        txtLayoutCity.error =
                            getString(R.string.select_city)
                    }
                }
            }
            8 -> {
                txtLayoutGenders.error =
                    getString(messageCode)
            }
        }
        // This generic toast appears for every code, including unmatched ones. In the no-cities
        // case it follows that case's own toast.
        Toast.makeText(
            context,
            getString(R.string.fragment_sing_up_fill_in_all_fields_correctly_message),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun navigateWithClient(isClient: Boolean, stepCode: Int) {
        super.navigateWithClient(isClient, stepCode)
        showContinueButton()
    }

    /**
     * RG, birth date and gender fields are left as they are.
     */
    override fun setClientMode(hasCpf: Boolean) {
        txtLayoutPhone.setGone()
        // CPF is hidden only when hasCpf is true, while phone, name, state and city are always
        // hidden.
        if (hasCpf)
            txtLayoutCpf.setGone()
        else
            txtLayoutCpf.setVisible()
        txtLayoutName.setGone()
        txtLayoutState.setGone()
        txtLayoutCity.setGone()
    }
}
