// View accessors of layout activity_balance (what the kotlinx.android.synthetic plugin made): each looks
// the view up by its id in the activity's view.
package kotlinx.android.synthetic.main.activity_balance

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mobapps.driver.gocar.R

/**
 * The type parameter of findViewById is inferred from this declared type, so a view of another
 * class under this id throws ClassCastException when read.
 */
val Activity.balanceFrame: FrameLayout
    get() = findViewById(R.id.balanceFrame)

val Activity.pagerBalance: ViewPager
    get() = findViewById(R.id.pagerBalance)

val Activity.tabsBalance: TabLayout
    get() = findViewById(R.id.tabsBalance)

/**
 * Typed as plain View, so callers get only View members such as visibility.
 */
val Activity.balanceLoading: View
    get() = findViewById(R.id.balanceLoading)
