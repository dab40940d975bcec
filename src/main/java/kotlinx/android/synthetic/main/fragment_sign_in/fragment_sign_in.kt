// View accessors of layout fragment_sign_in (what the kotlinx.android.synthetic plugin made): each looks
// the view up by its id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_sign_in

import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R

/**
 * Same name and id as the data-user accessor but in another package; importing both into one file
 * makes the name ambiguous.
 */
val Fragment.txtLayoutPhone: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutPhone)

val Fragment.txtInputPhone: TextInputEditText
    get() = requireView().findViewById(R.id.txtInputPhone)

/**
 * Looked up in the fragment's own view through requireView, which throws when that view does not
 * exist yet or any more.
 */
val Fragment.containerPassword: LinearLayout
    get() = requireView().findViewById(R.id.containerPassword)

val Fragment.txtLayoutPassword: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutPassword)

val Fragment.txtInputPassword: TextInputEditText
    get() = requireView().findViewById(R.id.txtInputPassword)

/**
 * Declared FrameLayout, so the inferred cast fails on read if the view under this id is of another
 * class.
 */
val Fragment.signIn: FrameLayout
    get() = requireView().findViewById(R.id.signIn)

val Fragment.pgSubmitData: ProgressBar
    get() = requireView().findViewById(R.id.pgSubmitData)

/**
 * Each access runs a fresh findViewById, so state changes on the button text cost one lookup per
 * read.
 */
val Fragment.txtSubmitData: TextView
    get() = requireView().findViewById(R.id.txtSubmitData)

val Fragment.forgotPassword: TextView
    get() = requireView().findViewById(R.id.forgotPassword)

/**
 * Fragment counterpart of the profile activity accessor with the same name; the receiver type
 * keeps the two apart.
 */
val Fragment.txtVersioCode: TextView
    get() = requireView().findViewById(R.id.txtVersioCode)
