// View accessors of layout activity_profile (what the kotlinx.android.synthetic plugin made): each looks
// the view up by its id in the activity's view.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mobapps.driver.gocar.R

/**
 * Typed as View, so the widget's own class is hidden and only View members are usable.
 */
val Activity.backProfileButton: View
    get() = findViewById(R.id.backProfileButton)

val Activity.moreProfileButton: View
    get() = findViewById(R.id.moreProfileButton)

/**
 * A Fragment accessor with the same name exists for the sign-in layout; the import and the
 * receiver type decide which one resolves.
 */
val Activity.txtVersioCode: TextView
    get() = findViewById(R.id.txtVersioCode)

val Activity.logOutProgressBar: View
    get() = findViewById(R.id.logOutProgressBar)

/**
 * Found with findViewById on the activity after setContentView; before that the id is absent and
 * the non-null read throws.
 */
val Activity.driverNameText: TextView
    get() = findViewById(R.id.driverNameText)

val Activity.finishedRidesValue: TextView
    get() = findViewById(R.id.finishedRidesValue)

val Activity.ratingAverage: TextView
    get() = findViewById(R.id.ratingAverage)

val Activity.driverIdValue: TextView
    get() = findViewById(R.id.driverIdValue)

val Activity.driverEmailValue: TextView
    get() = findViewById(R.id.driverEmailValue)

val Activity.driverPhoneNumberValue: TextView
    get() = findViewById(R.id.driverPhoneNumberValue)

/**
 * Read as TextView by inferred cast; a different widget class under this id throws
 * ClassCastException.
 */
val Activity.driverVehicleColorValue: TextView
    get() = findViewById(R.id.driverVehicleColorValue)

val Activity.driverPermissionNumberValue: TextView
    get() = findViewById(R.id.driverPermissionNumberValue)

val Activity.driverLicensePlateValue: TextView
    get() = findViewById(R.id.driverLicensePlateValue)

val Activity.driverVehicleModelValue: TextView
    get() = findViewById(R.id.driverVehicleModelValue)

val Activity.driverVehicleYearValue: TextView
    get() = findViewById(R.id.driverVehicleYearValue)

/**
 * Each read searches the activity's views again, so filling many fields repeats that many lookups.
 */
val Activity.driverVehicleServiceValue: TextView
    get() = findViewById(R.id.driverVehicleServiceValue)

val Activity.driverGenderValue: TextView
    get() = findViewById(R.id.driverGenderValue)

/**
 * The ImageView cast is inferred from this type, so image code gets an ImageView without casting.
 */
val Activity.activity_profile_driver_photo_imageview: ImageView
    get() = findViewById(R.id.activity_profile_driver_photo_imageview)
