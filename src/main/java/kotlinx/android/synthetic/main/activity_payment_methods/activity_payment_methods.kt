// View accessors of layout activity_payment_methods (what the kotlinx.android.synthetic plugin made): each looks
// the view up by its id in the activity's view.
package kotlinx.android.synthetic.main.activity_payment_methods

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import com.mobapps.driver.gocar.R

/**
 * Declared as View, so only View members are available; the type here must change if a Button
 * method is needed.
 */
val Activity.paymentMethodOptionSaveBt: View
    get() = findViewById(R.id.paymentMethodOptionSaveBt)

val Activity.paymentMethodOptionsLoading: View
    get() = findViewById(R.id.paymentMethodOptionsLoading)

val Activity.savePaymentMethodsText: View
    get() = findViewById(R.id.savePaymentMethodsText)

/**
 * Read as CheckBox through inference; a view of another class with this id throws
 * ClassCastException.
 */
val Activity.payInAppCheckbox: CheckBox
    get() = findViewById(R.id.payInAppCheckbox)

val Activity.moneyCheckbox: CheckBox
    get() = findViewById(R.id.moneyCheckbox)

val Activity.debitMachineCheckbox: CheckBox
    get() = findViewById(R.id.debitMachineCheckbox)

val Activity.creditMachineCheckbox: CheckBox
    get() = findViewById(R.id.creditMachineCheckbox)

val Activity.voucherCheckbox: CheckBox
    get() = findViewById(R.id.voucherCheckbox)

/**
 * Each read calls findViewById again, so looping over all the option containers repeats the search
 * every time.
 */
val Activity.payInAppOptionContainer: View
    get() = findViewById(R.id.payInAppOptionContainer)

val Activity.moneyOptionContainer: View
    get() = findViewById(R.id.moneyOptionContainer)

val Activity.debitMachineOptionContainer: View
    get() = findViewById(R.id.debitMachineOptionContainer)

val Activity.creditMachineOptionContainer: View
    get() = findViewById(R.id.creditMachineOptionContainer)

val Activity.voucherOptionContainer: View
    get() = findViewById(R.id.voucherOptionContainer)

/**
 * A different id from paymentMethodOptionsLoading; each accessor returns its own view.
 */
val Activity.paymentMethodLoading: View
    get() = findViewById(R.id.paymentMethodLoading)

/**
 * Like every accessor here, it throws on read when the current layout lacks this id, since the
 * property is non-null.
 */
val Activity.paymentMethodOptionsContainer: View
    get() = findViewById(R.id.paymentMethodOptionsContainer)
