/*
 * Collects a bank account in a dialog and hands it to its presenter, which loads the bank list and
 * the saved account and saves the new one. Loading starts once the view exists. Callbacks that
 * touch views check for the view first, so a result arriving after the dialog is gone changes
 * nothing. The banks list kept here maps spinner positions to bank numbers for saving and
 * preselection.
 */
package com.quaderio.ui.bank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.mobapps.driver.gocar.R
import com.quaderio.data.Bank
import com.quaderio.data.BankAccount
import com.quaderio.ui.payinapp.BankAccountFragment

/**
 * The bank account form, opened by the pay-in-app page and by the home's forced bank registration.
 */
class BankAccountFormFragment : DialogFragment(), BankAccountView {

    private val presenter = BankAccountPresenter(this)
    /**
     * In the spinner's order. It is empty until showBankList, and until then a save finds no bank
     * and shows the error.
     */
    private var banks: List<Bank> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_bank_account_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.saveBankAccountButton).setOnClickListener { onSaveClick() }
        presenter.load()
    }

    private fun input(id: Int) = requireView().findViewById<EditText>(id)

    private fun onSaveClick() {
        // getOrNull turns no selection (position -1) or an out-of-range position into null.
        val bank = banks.getOrNull(requireView().findViewById<Spinner>(R.id.bankSpinner).selectedItemPosition)
        // With no type selected, the type is saved as an empty string.
        val type = requireView().findViewById<Spinner>(R.id.bankAccountTypeSpinner).selectedItem?.toString() ?: ""
        // Bank, branch, account number and account digit are required; the branch digit may be
        // blank.
        if (bank == null || listOf(R.id.branchInput, R.id.accountNumberInput, R.id.accountDigitInput).any { input(it).text.isBlank() }) {
            showError()
            return
        }
        // The arguments run number, bank number, type, branch, digit, branch digit, the same order
        // the presenter's load uses.
        presenter.saveBankAccount(BankAccount(input(R.id.accountNumberInput).text.toString(), bank.number, type,
                input(R.id.branchInput).text.toString(), input(R.id.accountDigitInput).text.toString(), input(R.id.branchDigitInput).text.toString()))
    }

    override fun showLoading() {
        view?.findViewById<ProgressBar>(R.id.bankAccountFormLoading)?.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        view?.findViewById<ProgressBar>(R.id.bankAccountFormLoading)?.visibility = View.GONE
    }

    /**
     * After a save: the form is emptied and closed, and the page that opened it reloads the account.
     */
    override fun clearBankForm() {
        // The save may return after the form is gone; then nothing is cleared, shown or closed.
        view ?: return
        listOf(R.id.branchInput, R.id.branchDigitInput, R.id.accountNumberInput, R.id.accountDigitInput).forEach { input(it).text.clear() }
        Toast.makeText(requireContext(), R.string.bank_account_form_saved, Toast.LENGTH_LONG).show()
        (parentFragment as? BankAccountFragment)?.onBankAccountSaved()
        // Allows state loss because the save can finish after the host has saved its state.
        dismissAllowingStateLoss()
    }

    override fun showBankList(bankList: List<Bank>) {
        banks = bankList
        view?.findViewById<Spinner>(R.id.bankSpinner)?.adapter = ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, bankList.map { "${it.number} - ${it.name}" })
    }

    override fun showError() {
        view?.findViewById<TextView>(R.id.bankAccountFormError)?.visibility = View.VISIBLE
    }

    override fun showBankAccount(bankAccount: BankAccount?, bankList: List<Bank>) {
        // No saved account leaves the form empty.
        if (bankAccount == null || view == null) return
        // The bank is matched by number. An unknown number gives -1 from indexOfFirst, which
        // coerceAtLeast turns into 0, the first bank.
        view?.findViewById<Spinner>(R.id.bankSpinner)?.setSelection(bankList.indexOfFirst { it.number == bankAccount.bankId }.coerceAtLeast(0))
        input(R.id.branchInput).setText(bankAccount.branch)
        input(R.id.branchDigitInput).setText(bankAccount.branchDigit)
        input(R.id.accountNumberInput).setText(bankAccount.number)
        input(R.id.accountDigitInput).setText(bankAccount.digit)
    }

    override fun hideError() {
        view?.findViewById<TextView>(R.id.bankAccountFormError)?.visibility = View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance() = BankAccountFormFragment()
    }
}
