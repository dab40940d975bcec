/*
 * Callbacks that PayInAppPresenter uses to drive the pay-in-app page. BankAccountFragment
 * implements each one by updating its views or showing a toast. Each failure has its own callback,
 * and toggleLoading flips the spinner rather than setting a state.
 */
package com.quaderio.ui.payinapp

import com.quaderio.data.Bank
import com.quaderio.data.BankAccount

interface PayInAppView {
    fun showBalance(transferFee: Double, currentBalance: Double, availableBalance: Double, futureBalance: Double)

    fun showBalanceError()

    /**
     * Each row is a string map, and the fragment reads the keys "date", "amount" and "status" from
     * it.
     */
    fun showLists(transferencesList: ArrayList<HashMap<String, String>>, futureReleasesList: ArrayList<HashMap<String, String>>)

    fun showListError()

    fun setAutomaticWithdrawChecked(isChecked: Boolean)

    fun showConfigError()

    fun toggleLoading()

    fun showWithdrawError()

    fun showWithdrawResult()

    fun showMessage(messageId: Int)

    fun showBankAccount(bankAccount: BankAccount?, automaticWithdraw: Boolean, token: String)

    fun showBanks(bankList: List<Bank>)

    fun showLoadError()
}
