package com.quaderio.ui.rideinprogress

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R
import java.text.NumberFormat

/** Shows the typed manual price as currency, and clears the field's error. */
class PriceTextWatcher(private val tvPrice: TextView, private val txtLayoutPrice: TextInputLayout) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        tvPrice.text = NumberFormat.getCurrencyInstance().format(s?.toString()?.toDoubleOrNull() ?: 0.0)
        txtLayoutPrice.isErrorEnabled = false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/** Confirms the manual price: a blank or unreadable value keeps the dialog open with an error. */
class ManualPriceConfirmListener(
    private val txtInputPrice: TextInputEditText,
    private val txtLayoutPrice: TextInputLayout,
    private val dialog: AlertDialog,
    private val fragment: RideInProgressFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val value = txtInputPrice.text?.toString()?.toDoubleOrNull()
        if (value == null) {
            txtLayoutPrice.error = fragment.getString(R.string.fragment_ride_in_progress_manual_price_error)
            return
        }
        fragment.presenter.setFinalValue(value)
        dialog.dismiss()
    }
}

class CloseDialogClickListener(private val dialog: androidx.appcompat.app.AlertDialog?) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog?.dismiss()
    }
}

class PermissionWarningListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

class PromotionalCodeListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

class ClientCompanyListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
