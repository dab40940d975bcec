/*
 * Pay-in-app page driven by PayInAppPresenter. onViewCreated wires the switch, withdraw and
 * edit-account controls, then asks the presenter for the bank account and the balance info. The
 * presenter answers through the PayInAppView callbacks, and each one looks its views up through
 * the fragment's current view, so a reply that arrives after the view is destroyed is dropped
 * silently. The automatic-withdraw switch has a single listener that is detached while the
 * presenter sets its state, so only the driver's own toggles reach setWithdrawConfig.
 */
package com.quaderio.ui.payinapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.mobapps.driver.gocar.R
import com.quaderio.data.Bank
import com.quaderio.data.BankAccount
import com.quaderio.ui.adapters.FragmentAdapter
import com.quaderio.ui.bank.BankAccountFormFragment
import java.text.NumberFormat

/**
 * The pay-in-app page of the balance: figures, automatic withdrawal, withdraw, lists and bank account.
 */
class BankAccountFragment : Fragment(), FragmentAdapter.View, PayInAppView {

    /**
     * Created with the fragment rather than the view, so its callbacks can arrive while view is
     * null.
     */
    private val presenter = PayInAppPresenter(this)

    /**
     * Kept in a field so that setAutomaticWithdrawChecked can detach and reattach the very same
     * listener.
     */
    private val automaticListener = CompoundButton.OnCheckedChangeListener { _, isChecked -> presenter.setWithdrawConfig(isChecked) }

    override fun getTitle() = R.string.pay_in_app_fragment_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_bank_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SwitchCompat>(R.id.automaticWithdrawSwitch).setOnCheckedChangeListener(automaticListener)
        view.findViewById<View>(R.id.withdrawButton).setOnClickListener {
            // A comma decimal separator is accepted, e.g. "12,50" becomes 12.5. Empty or
            // unparseable text such as "1.2.3" sends 0.0 to the presenter instead of being stopped
            // here.
            presenter.withdrawAmount(view.findViewById<EditText>(R.id.withdrawAmountInput).text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0)
        }
        view.findViewById<View>(R.id.editBankAccountButton).setOnClickListener { presenter.showBankList() }
        // The account and the balance are requested separately, and each is reported through its
        // own callback.
        presenter.refreshBankAccount()
        presenter.loadPayInAppInfo()
    }

    /**
     * Rereads only the bank account, not the balance or the lists.
     */
    fun onBankAccountSaved() = presenter.refreshBankAccount()

    /**
     * Returns null once the view is gone, which makes every text setter below a no-op.
     */
    private fun text(id: Int): TextView? = view?.findViewById(id)

    /**
     * Uses the currency format of the default locale, e.g. 1234.5 prints as $1,234.50 under a US
     * locale.
     */
    private fun money(value: Double) = NumberFormat.getCurrencyInstance().format(value)

    override fun showBalance(transferFee: Double, currentBalance: Double, availableBalance: Double, futureBalance: Double) {
        text(R.id.currentBalanceValue)?.text = money(currentBalance)
        text(R.id.availableBalanceValue)?.text = money(availableBalance)
        text(R.id.futureBalanceValue)?.text = money(futureBalance)
        text(R.id.transferFeeValue)?.text = money(transferFee)
    }

    override fun showBalanceError() = toast(R.string.pay_in_app_fragment_balance_error)

    override fun showLists(transferencesList: ArrayList<HashMap<String, String>>, futureReleasesList: ArrayList<HashMap<String, String>>) {
        // Each row map is read by the keys "date", "amount" and "status", and a missing key passes
        // null into the format arguments.
        fill(R.id.transferencesList, transferencesList.map { getString(R.string.pay_in_app_fragment_transference_row, it["date"], it["amount"], it["status"]) })
        fill(R.id.futureReleasesList, futureReleasesList.map { getString(R.string.pay_in_app_fragment_release_row, it["date"], it["amount"]) })
    }

    private fun fill(containerId: Int, rows: List<String>) {
        // Returns quietly when the view no longer exists.
        val container = view?.findViewById<LinearLayout>(containerId) ?: return
        // Clearing first makes a repeat call replace the rows instead of appending to them.
        container.removeAllViews()
        // An empty list shows a single placeholder row, so the section never appears blank.
        rows.ifEmpty { listOf(getString(R.string.pay_in_app_fragment_empty_list)) }.forEach {
            container.addView(TextView(requireContext()).apply { text = it })
        }
    }

    override fun showListError() = toast(R.string.pay_in_app_fragment_list_error)

    override fun setAutomaticWithdrawChecked(isChecked: Boolean) {
        view?.findViewById<SwitchCompat>(R.id.automaticWithdrawSwitch)?.run {
            // Without detaching, assigning isChecked would fire automaticListener and send the
            // presenter's own value straight back to setWithdrawConfig.
            setOnCheckedChangeListener(null)
            this.isChecked = isChecked
            setOnCheckedChangeListener(automaticListener)
        }
    }

    override fun showConfigError() = toast(R.string.pay_in_app_fragment_config_error)

    override fun toggleLoading() {
        // Flips the spinner instead of setting it, so each show must be paired with exactly one
        // hide or the visible state inverts.
        view?.findViewById<ProgressBar>(R.id.payInAppLoading)?.run { visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE }
    }

    override fun showWithdrawError() = toast(R.string.pay_in_app_fragment_general_withdraw_error)

    override fun showWithdrawResult() = toast(R.string.pay_in_app_fragment_withdraw_success)

    override fun showMessage(messageId: Int) = toast(messageId)

    override fun showBankAccount(bankAccount: BankAccount?, automaticWithdraw: Boolean, token: String) {
        // A null account shows the no-account text; otherwise bank id, branch, branch digit,
        // number and digit fill the format in that order.
        text(R.id.bankAccountText)?.text = bankAccount?.let {
            getString(R.string.pay_in_app_fragment_bank_account, it.bankId, it.branch, it.branchDigit, it.number, it.digit)
        } ?: getString(R.string.pay_in_app_fragment_no_bank_account)
    }

    override fun showBanks(bankList: List<Bank>) {
        // Opens the bank account form as a dialog in the child fragment manager, tagged with the
        // form's simple class name.
        BankAccountFormFragment.newInstance().show(childFragmentManager, BankAccountFormFragment::class.java.simpleName)
    }

    override fun showLoadError() = toast(R.string.pay_in_app_fragment_load_error)

    private fun toast(messageId: Int) {
        // Once the fragment is detached its context is null and the toast is skipped.
        context?.let { Toast.makeText(it, getString(messageId), Toast.LENGTH_LONG).show() }
    }

    companion object {
        @JvmStatic
        fun newPage(): Fragment = BankAccountFragment()
    }
}
