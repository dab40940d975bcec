/*
 * Covers the three pager pages of the balance screen for driver0001: the history with its chart,
 * month search and ride detail; the balance page it opens on; and the pay-in-app page with
 * balances, withdraw rules, automatic withdraw and the bank account form. openBalance turns
 * pay-in-app on in the shared config before it builds the activity, because the tests expect that
 * page third. It then waits until the pager has its adapter. find searches the whole activity, so
 * a view on any page or fragment can be reached once it is created. Every network result is
 * awaited with TestSupport.waitUntil.
 */
package com.quaderio.money

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.mobapps.driver.gocar.R
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.TestSupport
import com.quaderio.core.AppPreferences
import com.quaderio.core.Driver
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.ui.balance.BalanceActivity
import com.quaderio.ui.bank.BankAccountFormFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.NumberFormat
import java.util.Calendar

/** History, balance and pay-in-app, on the seeded driver0001, its rides and splitter0001. */
@RunWith(RobolectricTestRunner::class)
class MoneyScreensTest {

    /**
     * Set by openBalance before each test.
     */
    private lateinit var balance: BalanceActivity

    @Before
    fun openBalance() {
        TestSupport.reseed()
        TestSupport.signInDriver()
        AppConfigHolder.getConfig().isPayInAppEnabled = true
        balance = Robolectric.buildActivity(BalanceActivity::class.java).setup().get()
        TestSupport.waitUntil { pager().adapter != null }
    }

    private fun pager() = balance.findViewById<ViewPager>(R.id.pagerBalance)

    /**
     * Bank forms live as child fragments of the activity's fragments, so the child manager of
     * every top-level fragment is searched.
     */
    private fun forms() = balance.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<BankAccountFormFragment>()

    /**
     * Returns null until the view is created; the waits handle that with safe calls.
     */
    private fun <T : View> find(id: Int): T? = balance.findViewById(id)

    @Test
    fun balanceOpensOnBalanceHistoryWithPayInAppPage() {
        // Three pages open on index 1, and the page at index 2 is titled for pay in app.
        assertEquals(3, pager().adapter!!.count)
        assertEquals(1, pager().currentItem)
        assertEquals("Pagamento no app", pager().adapter!!.getPageTitle(2))
        TestSupport.waitUntil { find<TextView>(R.id.finishedRidesValue)?.text?.isNotEmpty() == true }
    }

    @Test
    fun historyChartMonthSearchAndRideDetail() {
        find<View>(R.id.searchButton)!!.performClick() // before the years arrive: nothing
        pager().currentItem = 0
        // Moving to page 0 creates the history; the chart total turns visible once its data has
        // loaded.
        TestSupport.waitUntil { find<TextView>(R.id.chartTotalText)?.visibility == View.VISIBLE }
        val years = find<Spinner>(R.id.yearSpinner)!!
        TestSupport.waitUntil { (years.adapter?.count ?: 0) > 0 }
        // The first year in the spinner is the current year.
        assertEquals(Calendar.getInstance()[Calendar.YEAR].toString(), years.adapter.getItem(0))
        // the last eight days: corrida0001..0003 are finished (0004 was canceled)
        assertEquals(NumberFormat.getCurrencyInstance().format(74.25), find<TextView>(R.id.chartTotalText)!!.text.toString())

        // The month before now, taking its own year, so in January the search goes to December of
        // the previous year.
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        years.setSelection((0 until years.adapter.count).first { years.adapter.getItem(it) == lastMonth[Calendar.YEAR].toString() })
        // Month spinner positions follow Calendar's month index, 0 for January.
        find<Spinner>(R.id.monthSpinner)!!.setSelection(lastMonth[Calendar.MONTH])
        find<Spinner>(R.id.paymentMethodSpinner)!!.setSelection(1) // Dinheiro
        find<View>(R.id.searchButton)!!.performClick()
        TestSupport.waitUntil { find<View>(R.id.resultsLayout)!!.visibility == View.VISIBLE }
        val list = find<RecyclerView>(R.id.ridesRecyclerView)!!
        // seed: days 1, 6, 11 and 16 of last month are paid in money (10 + day each)
        assertEquals(4, list.adapter!!.itemCount)
        // 10 + day for days 1, 6, 11 and 16 gives 11 + 16 + 21 + 26 = 74.
        assertTrue(find<TextView>(R.id.monthTotalText)!!.text.contains(NumberFormat.getCurrencyInstance().format(74.0)))

        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Position 0 opens the 26.00 ride from day 16, so the results are listed latest first.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestSupport.waitUntil { find<TextView>(R.id.rideDetailPaymentMethod)?.text?.isNotEmpty() == true }
        assertEquals(NumberFormat.getCurrencyInstance().format(26.0), find<TextView>(R.id.rideDetailValue)!!.text.toString())
        assertEquals(View.VISIBLE, find<View>(R.id.balanceFrame)!!.visibility)
        // Back closes the ride detail frame and leaves the balance screen open.
        balance.onBackPressed()
        TestSupport.waitUntil { find<View>(R.id.balanceFrame)!!.visibility == View.GONE }
    }

    @Test
    fun payInAppFiguresWithdrawRulesAutomaticWithdrawAndBankAccount() {
        pager().currentItem = 2
        TestSupport.waitUntil { find<TextView>(R.id.availableBalanceValue)?.text?.isNotEmpty() == true }
        // released entries 245.75 minus the 100 paid out; 95.50 still to be released
        assertEquals(NumberFormat.getCurrencyInstance().format(145.75), find<TextView>(R.id.availableBalanceValue)!!.text.toString())
        assertEquals(NumberFormat.getCurrencyInstance().format(95.5), find<TextView>(R.id.futureBalanceValue)!!.text.toString())
        // The seeded bank account number appears once the account has loaded.
        TestSupport.waitUntil { find<TextView>(R.id.bankAccountText)!!.text.contains("123456") }

        val amount = find<EditText>(R.id.withdrawAmountInput)!!
        // 29.99 is refused on the spot by the minimum check, so the toast is read without waiting.
        // 1000 is above the 145.75 available and is refused only after a round trip, so the
        // splitter still has its one seeded cashout.
        amount.setText("29.99")
        find<View>(R.id.withdrawButton)!!.performClick()
        assertEquals("O valor mínimo para saque é R$ 30,00", ShadowToast.getTextOfLatestToast())
        amount.setText("1000")
        find<View>(R.id.withdrawButton)!!.performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "Valor não disponível para saque" }
        assertEquals(1, ParseQuery.getQuery<ParseObject>("PayInAppCashout").whereEqualTo("splitter", "splitter0001").count())

        val automatic = find<SwitchCompat>(R.id.automaticWithdrawSwitch)!!
        // Turning on automatic withdraw must write friday = true on the splitter0001 row.
        automatic.performClick()
        TestSupport.waitUntil { ParseQuery.getQuery<ParseObject>("Splitter").get("splitter0001").getBoolean("friday") }
        assertTrue(automatic.isChecked)

        // accountLabel is removed, so its return after the save shows the bank was looked up and
        // named.
        val prefs = Parse.getApplicationContext().getSharedPreferences("app_preferences", 0)
        prefs.edit().remove("accountLabel").commit()
        find<View>(R.id.editBankAccountButton)!!.performClick()
        TestSupport.waitUntil { forms().any { it.view != null } }
        val form = forms().first()
        val bankSpinner = form.requireView().findViewById<Spinner>(R.id.bankSpinner)
        TestSupport.waitUntil { (bankSpinner.adapter?.count ?: 0) > 0 }
        // Waits for the spinner to preselect the saved account's bank before the number is
        // changed.
        TestSupport.waitUntil { bankSpinner.selectedItem.toString().startsWith("341") }
        form.requireView().findViewById<EditText>(R.id.accountNumberInput).setText("654321")
        form.requireView().findViewById<View>(R.id.saveBankAccountButton).performClick()
        TestSupport.waitUntil { find<TextView>(R.id.bankAccountText)!!.text.contains("654321") }
        val saved = ParseQuery.getQuery<ParseObject>("Taxista").get("driver0001").getJSONArray("bankAccounts")!!.getJSONObject(0)
        assertEquals("654321", saved.getString("number"))
        assertEquals("341", saved.getString("bank_id"))
        // with a pay-in-app token the banks are fetched and the account's bank named
        assertTrue(prefs.getString("accountLabel", "")!!.startsWith("Itaú"))

        // no splitter: no answer; then a refused token: errors. The switch goes back, the loading ends.
        val loading = find<View>(R.id.payInAppLoading)!!
        // The splitter is removed only from the in-memory driver object. The click tries to turn
        // the switch off; with no splitter it must go back to on and hide the loading.
        Driver.getParseObject().remove("splitter")
        automatic.performClick()
        TestSupport.waitUntil { automatic.isChecked && loading.visibility == View.GONE }
        Driver.getParseObject().put("splitter", "splitter0001")
        // A refused token makes the back end reject the call, and the switch and loading must end
        // as before.
        AppPreferences.getInstance().token = "refused"
        automatic.performClick()
        TestSupport.waitUntil { automatic.isChecked && loading.visibility == View.GONE }
        // Clears earlier toasts, so the wait can only match the error raised by this withdraw.
        ShadowToast.reset()
        find<View>(R.id.withdrawButton)!!.performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "Não foi possível realizar o saque" }
        // Clears the token again, so the refused value does not stay in the shared preferences.
        AppPreferences.getInstance().token = null
    }
}
