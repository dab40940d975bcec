/*
 * Declares what a bank account screen must show: loading, errors, form reset, banks, and a
 * possibly null account.
 */
package com.quaderio.ui.bank

import com.quaderio.data.Bank
import com.quaderio.data.BankAccount

interface BankAccountView {

    fun showLoading()

    fun hideLoading()

    fun clearBankForm()

    fun showBankList(bankList: List<Bank>)

    fun showError()

    fun showBankAccount(bankAccount: BankAccount?, bankList: List<Bank>)

    fun hideError()

}
