/*
 * load and saveBankAccount both show loading and hide it again on success and on failure. load
 * uses a Retrofit callback and takes the account from the driver's cached data. The save runs the
 * cloud call in the presenter's scope and then refetches the driver, so a later load sees the new
 * account.
 */
package com.quaderio.ui.bank

import com.parse.ParseObject
import com.quaderio.core.Driver
import com.quaderio.core.ParseDriver
import com.quaderio.core.base.BasePresenter
import com.quaderio.data.Bank
import com.quaderio.data.BankAccount
import com.quaderio.services.BankList
import com.quaderio.services.RetrofitClient
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The bank account form: the banks list (GET /banks) and the driver's first bank account, saved
 * by the cloud function saveBankAccount {bank_id, type, branch, branch_digit, number, digit}.
 */
class BankAccountPresenter(private val view: BankAccountView) : BasePresenter() {

    fun load() {
        view.showLoading()
        RetrofitClient.createMobAppsService().banks.enqueue(object : Callback<BankList> {
            override fun onFailure(call: Call<BankList>, t: Throwable) {
                view.hideLoading()
                view.showError()
            }

            override fun onResponse(call: Call<BankList>, response: Response<BankList>) {
                view.hideLoading()
                // A failed HTTP status or an empty body still lands here: the list is just empty
                // and no error shows.
                val banks: List<Bank> = response.body()?.banks ?: emptyList()
                // Only the first stored account is shown; optString turns missing fields into
                // empty strings.
                val account = Driver.getBankAccounts()?.optJSONObject(0)?.let {
                    BankAccount(it.optString("number"), it.optString("bank_id"), it.optString("type"),
                            it.optString("branch"), it.optString("digit"), it.optString("branch_digit"))
                }
                // The list goes first so showBankAccount can select within it.
                view.showBankList(banks)
                view.showBankAccount(account, banks)
            }
        })
    }

    fun saveBankAccount(bankAccount: BankAccount) {
        view.hideError()
        view.showLoading()
        launch {
            try {
                ParseDriver.saveBankAccount(hashMapOf("bank_id" to bankAccount.bankId, "type" to bankAccount.type,
                        "branch" to bankAccount.branch, "branch_digit" to bankAccount.branchDigit,
                        "number" to bankAccount.number, "digit" to bankAccount.digit))
                // Refetched on the IO dispatcher so the driver's cached bank accounts include the
                // one just saved.
                withContext(Dispatchers.IO) { Driver.getParseObject().fetch<ParseObject>() }
                runOnMainThread {
                    view.hideLoading()
                    view.clearBankForm()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread {
                    view.hideLoading()
                    view.showError()
                }
            }
        }
    }
}
