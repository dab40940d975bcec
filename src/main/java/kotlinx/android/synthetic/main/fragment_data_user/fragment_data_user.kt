// View accessors of layout fragment_data_user (what the kotlinx.android.synthetic plugin made): each looks
// the view up by its id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_data_user

import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R

/**
 * requireView throws IllegalStateException when the fragment has no view, so these accessors work
 * only between onCreateView and onDestroyView.
 */
val Fragment.btnClose: ImageView
    get() = requireView().findViewById(R.id.btnClose)

val Fragment.layoutForm: LinearLayout
    get() = requireView().findViewById(R.id.layoutForm)

val Fragment.txtLayoutName: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutName)

val Fragment.txtInputName: TextInputEditText
    get() = requireView().findViewById(R.id.txtInputName)

/**
 * This name and txtInputPhone also exist in the sign-in accessors; the imported package decides
 * which one a fragment uses.
 */
val Fragment.txtLayoutPhone: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutPhone)

val Fragment.txtInputPhone: TextInputEditText
    get() = requireView().findViewById(R.id.txtInputPhone)

val Fragment.txtLayoutRg: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutRg)

val Fragment.txtInputRg: TextInputEditText
    get() = requireView().findViewById(R.id.txtInputRg)

val Fragment.txtLayoutCpf: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutCpf)

val Fragment.txtInputCpf: TextInputEditText
    get() = requireView().findViewById(R.id.txtInputCpf)

val Fragment.txtLayoutDt: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutDt)

/**
 * Found inside the fragment's own view, not in the activity, so a view with the same id in the
 * host activity is not picked up.
 */
val Fragment.txtInputDt: TextInputEditText
    get() = requireView().findViewById(R.id.txtInputDt)

val Fragment.txtLayoutState: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutState)

/**
 * Declared AutoCompleteTextView, so adapter and dropdown methods are available without a cast.
 */
val Fragment.txtInputState: AutoCompleteTextView
    get() = requireView().findViewById(R.id.txtInputState)

val Fragment.txtLayoutCity: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutCity)

/**
 * Same inferred cast as the state field; a plain EditText under this id would throw
 * ClassCastException.
 */
val Fragment.txtInputCity: AutoCompleteTextView
    get() = requireView().findViewById(R.id.txtInputCity)

val Fragment.txtLayoutGenders: TextInputLayout
    get() = requireView().findViewById(R.id.txtLayoutGenders)

val Fragment.txtInputGenders: AutoCompleteTextView
    get() = requireView().findViewById(R.id.txtInputGenders)

/**
 * Each read searches the fragment's view again; keep a local reference inside repeated callbacks.
 */
val Fragment.checkBoxTerms: CheckBox
    get() = requireView().findViewById(R.id.checkBoxTerms)

val Fragment.txtTerms: TextView
    get() = requireView().findViewById(R.id.txtTerms)

/**
 * The view under this id must be a FrameLayout or a subclass of it, or the read throws.
 */
val Fragment.btnContinue: FrameLayout
    get() = requireView().findViewById(R.id.btnContinue)

/**
 * The lookup returns null for a missing id, which the non-null type turns into an exception.
 */
val Fragment.btnContinueLoadingAnimation: ProgressBar
    get() = requireView().findViewById(R.id.btnContinueLoadingAnimation)

val Fragment.btnContinueText: TextView
    get() = requireView().findViewById(R.id.btnContinueText)
