/*
 * Loads the driver's bank account, balance, payout history, upcoming releases and
 * automatic-withdraw setting, sends withdraw requests and setting changes, and pushes every result
 * to PayInAppView. The balance figures, both lists and the withdraw flag are kept in fields after
 * the first load, so later loads show the stored values without asking Driver again.
 * loadPayInAppInfo runs four loaders one after another in a single coroutine, and view calls from
 * that work are wrapped in runOnMainThread. The bank account is loaded separately through a
 * Retrofit callback, which also fills bankList for showBankList.
 */
package com.quaderio.ui.payinapp

import com.mobapps.driver.gocar.R
import com.quaderio.core.AppPreferences
import com.quaderio.core.Driver
import com.quaderio.core.base.BasePresenter
import com.quaderio.data.Bank
import com.quaderio.data.BankAccount
import com.quaderio.services.BankList
import com.quaderio.services.RetrofitClient
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayInAppPresenter(private val view: PayInAppView) : BasePresenter() {

    /**
     * The -1.0 values mean "not loaded yet". loadAccountBalance reuses the stored figures only
     * while transferFee is above zero, so a fee of 0 from the server means the balance is fetched
     * again on every load.
     */
    private var transferFee: Double = -1.0
    private var currentBalance: Double = -1.0
    private var availableBalance: Double = -1.0
    private var futureBalance: Double = -1.0

    /**
     * Set by every path of loadBankAccount except a successful response with a null body.
     * showBankList reads it, so it must not run before loadBankAccount has assigned it.
     */
    private lateinit var bankList: List<Bank>

    /**
     * Being initialized is what marks each list as loaded. Both lists are shown together, so
     * futureReleasesList and transferencesList must both be assigned before any showLists call.
     */
    private lateinit var futureReleasesList: ArrayList<HashMap<String, String>>
    private lateinit var transferencesList: ArrayList<HashMap<String, String>>

    /**
     * Null until the withdraw setting has been read, which makes the first setWithdrawConfig call
     * always send a request.
     */
    private var automaticWithdraw: Boolean? = null


    //region BankAccount

    private fun loadBankAccount() {
        val bankAccounts = Driver.getBankAccounts()
        if (bankAccounts != null) {
            // Only the first stored account is used.
            val bankAccountsJSON = bankAccounts.getJSONObject(0)
            if (bankAccountsJSON != null) {
                val bankAccount = BankAccount(
                        bankAccountsJSON.getString("number"),
                        bankAccountsJSON.getString("bank_id"),
                        bankAccountsJSON.getString("type"),
                        bankAccountsJSON.getString("branch"),
                        bankAccountsJSON.getString("digit"),
                        if ((bankAccountsJSON.getString("bank_id") == "001" && bankAccountsJSON.getString("branch_digit") == "X")) "0" else bankAccountsJSON.getString("branch_digit"))
                val token = AppPreferences.getInstance().token
                // The bank list is fetched only when there is a session token; without one,
                // bankList stays empty.
                if (!token.isNullOrEmpty()) {
                    RetrofitClient.createMobAppsService().banks.enqueue(object : Callback<BankList> {
                        override fun onFailure(call: Call<BankList>, t: Throwable) {
                            // If the bank-list request fails, the account is still shown, but with
                            // an empty token.
                            view.showBankAccount(bankAccount, Driver.isAutomaticWithdraw(), "")
                        }

                        override fun onResponse(call: Call<BankList>, response: Response<BankList>) {
                            try {
                                // A null body leaves bankList empty and shows nothing.
                                bankList = response.body()?.banks ?: emptyList()
                                // If no bank matches the account's bankId, the filter returns an
                                // empty list and it[0] throws. The catch then calls showLoadError
                                // instead of showBankAccount.
                                response.body()?.banks?.filter { it.number == bankAccount.bankId }?.let {

                                    AppPreferences.getInstance().let { sharedPreferences ->
                                        val bankName = it[0].name
                                        // Names longer than 20 characters keep their first 19
                                        // and get "...". For example, a 25-character name
                                        // becomes 19 + 3 = 22 characters.
                                        sharedPreferences.setAccountLabel(if (bankName.length > 20) bankName.substring(0, 19) + "..." else bankName)
                                    }

                                    val automaticWithdraw = Driver.isAutomaticWithdraw()

                                    view.showBankAccount(bankAccount, automaticWithdraw, AppPreferences.getInstance().token ?: "")
                                }
                            } catch (e: Exception) {
                                view.showLoadError()
                                e.printStackTrace()
                            }
                        }
                    })
                    return
                }

                bankList = emptyList()
                view.showBankAccount(bankAccount, Driver.isAutomaticWithdraw(), AppPreferences.getInstance().token ?: "")
                return
            }
        }

        val automaticWithdraw = Driver.isAutomaticWithdraw()

        bankList = emptyList()
        view.showBankAccount(null, automaticWithdraw, "")
    }

    fun refreshBankAccount() {
        loadBankAccount()
    }

    fun showBankList() {
        view.showBanks(bankList)
    }

    //endregion


    //region BalanceInfo

    private suspend fun loadAccountBalance() {

        // Once the figures are stored, they are shown again without a new Driver.getBalance call.
        if (transferFee > 0) {
            runOnMainThread {
                view.showBalance(transferFee, currentBalance, availableBalance, futureBalance)
            }
            return
        }

        try {
            val response = Driver.getBalance()
            if (response != null) {
                transferFee = "${response["transferFee"]}".toDouble()
                currentBalance = "${response["currentBalance"]}".toDouble()
                availableBalance = "${response["availableBalance"]}".toDouble()
                futureBalance = "${response["futureBalance"]}".toDouble()

                runOnMainThread {
                    view.showBalance(transferFee, currentBalance, availableBalance, futureBalance)
                }
            }
        } catch (e: Exception) {
            // The error is shown only when the exception has a message.
            e.message?.let {
                runOnMainThread {
                    view.showBalanceError()
                }
            }
        }
    }

    //endregion


    //region Released

    fun loadPayInAppInfo() {
        // The order matters. loadTransferences fills transferencesList, which loadFutureReleases
        // and loadWithdrawConfig then display together with futureReleasesList.
        launch {
            loadAccountBalance()
            loadTransferences()
            loadFutureReleases()
            loadWithdrawConfig()
        }
    }

    private suspend fun loadFutureReleases() {

        // Once loaded, both lists are shown again without fetching. This needs transferencesList
        // to be initialized, which loadTransferences guarantees when it runs first.
        if (::futureReleasesList.isInitialized) {
            runOnMainThread {
                view.showLists(transferencesList, futureReleasesList)
            }
            return
        }

        // The list is assigned before the try. After a failure it still counts as loaded, so later
        // calls take the branch above.
        futureReleasesList = ArrayList()
        try {

            val response = Driver.getFutureReleases()
            if (response != null) {
                // Each day entry becomes a date/amount pair of strings. An empty days list gives
                // an empty list, which is still shown.
                val days = response["days"] as ArrayList<HashMap<String, Any>>
                if (days.isNotEmpty()) {
                    days.forEach {
                        futureReleasesList.add(hashMapOf<String, String>(Pair("date", "${it["day"]}"), Pair("amount", "${it["amount"]}")))
                    }
                }

            }

            runOnMainThread {
                view.showLists(transferencesList, futureReleasesList)
            }
        } catch (e: Exception) {
            e.message?.let { errorMessage ->
                runOnMainThread {
                    view.showListError()
                }
            }
        }
    }

    /**
     * Only fills transferencesList and shows nothing on success. The list reaches the view through
     * loadFutureReleases or loadWithdrawConfig.
     */
    private suspend fun loadTransferences() {
        if (::transferencesList.isInitialized) {
            return
        }

        transferencesList = ArrayList()
        try {
            val response = Driver.getTransferences()
            if (response != null) {
                val days = response["days"] as ArrayList<HashMap<String, Any>>
                if (days.isNotEmpty()) {
                    days.forEach {
                        // Days are flattened. Every cashout request across all days becomes its
                        // own date/status/amount row, in the order the days arrive.
                        val cashoutRequests = it["cashoutRequests"] as ArrayList<HashMap<String, Any>>
                        cashoutRequests.forEach { cashoutRequest ->
                            transferencesList.add(hashMapOf(
                                    Pair("date", "${cashoutRequest["created"]}"),
                                    Pair("status", "${cashoutRequest["status"]}"),
                                    Pair("amount", "${cashoutRequest["amount"]}")))
                        }
                    }
                }

            }
        } catch (e: Exception) {
            e.message?.let { errorMessage ->
                runOnMainThread {
                    view.showListError()
                }
            }
        }
    }

    private suspend fun loadWithdrawConfig() {
        val automatic = automaticWithdraw
        if (automatic != null) {
            runOnMainThread {
                view.setAutomaticWithdrawChecked(automatic)
            }
            return
        }

        try {
            // A null response ends the load with no view update and leaves automaticWithdraw null.
            val response = Driver.getWithdrawConfig() ?: return
            runOnMainThread {
                // Only a string equal to "true", ignoring case, gives true. A missing isMonday key
                // gives false.
                automaticWithdraw = response["isMonday"]?.toString()?.toBoolean() ?: false
                view.setAutomaticWithdrawChecked(automaticWithdraw ?: false)
                view.showLists(transferencesList, futureReleasesList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnMainThread {
                view.showConfigError()
            }
        }
    }

    fun setWithdrawConfig(isAutomaticWithdraw: Boolean) {
        // A request is sent only when the wanted value differs from the stored one. Otherwise the
        // checkbox is just set back to the stored value.
        if (automaticWithdraw != isAutomaticWithdraw) {
            // Every path inside the coroutine calls toggleLoading once more, so the loading state
            // turned on here is always turned off again.
            view.toggleLoading()
            launch {
                try {
                    // The same flag is sent for all five weekdays, Monday to Friday.
                    val body = hashMapOf<String, Any>(
                            "monday" to isAutomaticWithdraw,
                            "tuesday" to isAutomaticWithdraw,
                            "wednesday" to isAutomaticWithdraw,
                            "thursday" to isAutomaticWithdraw,
                            "friday" to isAutomaticWithdraw)
                    
                    val result = Driver.updateWithdrawConfig(body)
                    if (result != null) {
                        // The stored flag changes only after Driver.updateWithdrawConfig returns a
                        // result. A null result or an exception sets the checkbox back to the
                        // previous value.
                        automaticWithdraw = isAutomaticWithdraw
                        runOnMainThread {
                            view.setAutomaticWithdrawChecked(isAutomaticWithdraw)
                            view.toggleLoading()
                        }
                    } else runOnMainThread {
                        view.setAutomaticWithdrawChecked(automaticWithdraw ?: false)
                        view.toggleLoading()
                    }
                } catch (e: Exception) {
                    runOnMainThread {
                        if (e.message != null) {
                            // The error message appears only when the exception has a message. The
                            // checkbox is reset and loading is toggled off either way.
                            view.showWithdrawError()
                        }
                        view.setAutomaticWithdrawChecked(automaticWithdraw ?: false)
                        view.toggleLoading()
                    }
                }
            }
        } else {
            view.setAutomaticWithdrawChecked(automaticWithdraw ?: false)
        }
    }

    fun withdrawAmount(amount: Double) {
        // Amounts below 30 never reach the server. For example, 29.99 shows the minimum-amount
        // message, while 30 is sent.
        if (amount < 30) {
            view.showMessage(R.string.pay_in_app_fragment_withdraw_minimum_amount)
        } else {
            launch {
                try {
                    val body = hashMapOf<String, Any>("amount" to amount)
                    val response = Driver.withdraw(body)
                    // A null response gives no feedback at all.
                    if (response != null) {
                        runOnMainThread {
                            // Only the error string AMOUNT_NOT_AVAILABLE shows the not-available
                            // message. Any other response, including other error values, is
                            // treated as success.
                            if (response.containsKey("error") && "${response["error"]}" == "AMOUNT_NOT_AVAILABLE") {
                                view.showMessage(R.string.pay_in_app_fragment_withdraw_error_amount)
                            } else {
                                view.showWithdrawResult()
                            }
                        }
                    }
                } catch (e: Exception) {
                    runOnMainThread { view.showMessage(R.string.pay_in_app_fragment_general_withdraw_error) }
                }
            }
        }
    }

    //endregion

}
