/*
 * Shows the signed-in driver's profile and lets the driver log out or open payment methods. The
 * activity builds its ProfilePresenter as a field, asks it to load driver info in onCreate, and
 * the presenter answers through the ProfileView callbacks. showDriverInfo fills the screen,
 * showMissingInfoDialog asks for a vehicle colour or gender, showLoadInfoError and showLogOutError
 * report failures, and navigateToSplash ends the session. Logout changes the screen in two steps:
 * confirming hides the header buttons and shows a progress bar, and only showLogOutError brings
 * them back.
 */
package com.quaderio.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.quaderio.MobAppsApplication
import com.quaderio.core.Driver
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.ui.paymentmethod.PaymentMethodActivity
import com.quaderio.ui.splash.SplashActivity
import com.quaderio.utils.collapseWidth
import com.quaderio.utils.expandWidth
import com.quaderio.utils.fadeIn
import com.quaderio.utils.fadeOut
import com.quaderio.utils.gone
import com.quaderio.utils.isValid
import com.quaderio.utils.setVisible

import kotlinx.android.synthetic.main.activity_profile.*

import java.util.Locale

class ProfileActivity : AppCompatActivity(), ProfileView {

    /**
     * Created with this activity as its view before onCreate runs, so any callback it makes relies
     * on the layout that onCreate sets.
     */
    private val presenter = ProfilePresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Must come after setContentView, since the presenter's callbacks write into the synthetic
        // views of that layout.
        presenter.loadDriverInfo()
        setupListeners()
    }

    private fun setupListeners() {
        backProfileButton.setOnClickListener { onBackPressed() }
        moreProfileButton.setOnClickListener { onMoreButtonClick(moreProfileButton) }
        // The version label comes from the build's version name, passed through a format string
        // resource.
        txtVersioCode.text = getString(R.string.fragment_sign_in_version_number, BuildConfig.VERSION_NAME)
    }

    /**
     * Inflated with no parent. Only the containers for missing fields are revealed, and only their
     * spinners get an adapter.
     */
    override fun showMissingInfoDialog(isVehicleColorMissing: Boolean, isGenderMissing: Boolean) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_fill_missing_informations, null)

        // The colour spinner lists every entry of the colour array resource in resource order.
        val colors = resources.getStringArray(R.array.color_list)
        val colorsList = colors.toList()

        if (isVehicleColorMissing) {
            dialogView?.findViewById<LinearLayout>(R.id.dialog_fill_missing_informations_vehicle_color_container)?.setVisible()
            dialogView?.findViewById<Spinner>(R.id
                    .dialog_fill_missing_informations_vehicle_color)?.adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, colorsList)
        }
        if (isGenderMissing) {
            dialogView?.findViewById<LinearLayout>(R.id.dialog_fill_missing_informations_gender_container)?.setVisible()
            dialogView?.findViewById<Spinner>(R.id
                    .dialog_fill_missing_informations_gender)?.adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, Driver.getGenders())
        }

        // OK reads the current selection from both spinners and hands both to the presenter as
        // strings.
        val dialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val color = dialogView?.findViewById<Spinner>(R.id.dialog_fill_missing_informations_vehicle_color)?.selectedItem
                    val gender = dialogView?.findViewById<Spinner>(R.id.dialog_fill_missing_informations_gender)?.selectedItem

                    presenter.saveMissingInformation(color.toString(), gender.toString())
                }
                .create()
        // Not cancellable, so back and outside taps are ignored and OK is the only way out, which
        // always submits.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Asks for confirmation. No only dismisses the dialog, while Yes starts logout with the app's
     * Room database.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.activity_profile_want_logout))
                .setPositiveButton(getString(R.string.activity_profile_logout_dialog_yes), { _, _ ->
                    moreProfileButton.collapseWidth()
                    backProfileButton.collapseWidth()
                    // Both header buttons collapse and a progress bar fades in while logout runs;
                    // the result arrives through navigateToSplash or showLogOutError, which
                    // brings them back.
                    logOutProgressBar.fadeIn()
                    presenter.logout(AppRoomDatabase.get(this))
                })
                .setNegativeButton(getString(R.string.activity_profile_logout_dialog_no), null)
                .show()
    }

    /**
     * A new popup is built on each click, anchored to the more button.
     */
    private fun onMoreButtonClick(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menuInflater.inflate(R.menu.menu_profile, menu.menu)
        menu.show()
        menu.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.logoutMenuProfile -> {
                    showLogoutDialog()
                }
                R.id.paymentMethodsMenuProfile -> {
                    val intent = Intent(this, PaymentMethodActivity::class.java)
                    startActivity(intent)
                }
            }
            // Returns true for every item, unknown ids included, so the click always counts as
            // handled.
            true
        }
    }

    /**
     * Undoes the logout dialog's changes, widening both buttons and fading out the progress bar,
     * then shows a short toast.
     */
    override fun showLogOutError() {
        moreProfileButton.expandWidth()
        backProfileButton.expandWidth()
        logOutProgressBar.fadeOut()
        Toast.makeText(this, getString(R.string.activity_profile_log_out_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * Nullable values are assigned as they are, so a null leaves that field empty. The permission
     * number and service rows are hidden instead when null or empty.
     */
    override fun showDriverInfo(
            driverId: String?,
            driverName: String?,
            driverProfileImageUrl: String?,
            driverEmail: String?,
            driverPhone: String?,
            driverPermissionNumber: String?,
            driverLicensePlate: String?,
            driverVehicleModel: String?,
            driverVehicleYear: String?,
            driverFinishedRidesCounter: String,
            driverRatingAvarage: String,
            vehicleColor: String,
            driverService: String?,
            gender: String) {

        driverNameText.text = driverName
        finishedRidesValue.text = driverFinishedRidesCounter
        // The rating string must parse as a float or this throws. For example, "4.5" shows as
        // "4.50", formatted in the default locale, so the separator may be a comma.
        ratingAverage.text = String.format("%.2f", driverRatingAvarage.toFloat())
        driverIdValue.text = driverId
        driverEmailValue.text = driverEmail
        driverPhoneNumberValue.text = driverPhone
        driverVehicleColorValue.text = vehicleColor

        if (driverPermissionNumber.isNullOrEmpty()) {
            driverPermissionNumberValue.gone()
        } else {
            driverPermissionNumberValue.text = driverPermissionNumber
        }
        // The plate is upper-cased with the default locale, and a null plate leaves the field
        // empty.
        driverLicensePlateValue.text = driverLicensePlate?.uppercase(Locale.getDefault())
        driverVehicleModelValue.text = driverVehicleModel
        driverVehicleYearValue.text = driverVehicleYear

        if (driverService.isNullOrEmpty()) {
            driverVehicleServiceValue.gone()
        } else {
            driverVehicleServiceValue.text = driverService
        }

        driverGenderValue.text = gender

        // Glide runs only when isValid() holds for this activity. Otherwise the photo view is left
        // as it is.
        if (isValid()) {
            // A URL is loaded with the anonymous icon as the error fallback. With no URL the icon
            // is loaded directly, and both are cropped to a circle.
            if (driverProfileImageUrl != null) {
                Glide.with(this).load(driverProfileImageUrl)
                        .error(R.drawable.icon_user_anonymous)
                        .circleCrop()
                        .into(activity_profile_driver_photo_imageview)
            } else {
                Glide.with(this).load(R.drawable.icon_user_anonymous)
                        .circleCrop()
                        .into(activity_profile_driver_photo_imageview)
            }
        }
    }

    /**
     * The session is cleared before the splash screen starts. NEW_TASK with CLEAR_TASK drops the
     * whole back stack, this screen included.
     */
    override fun navigateToSplash() {
        MobAppsApplication.clearSession()
        val intent = Intent(applicationContext, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    override fun showLoadInfoError() {
        Toast.makeText(this, getString(R.string.activity_profile_load_info_error), Toast.LENGTH_LONG).show()
    }

    /**
     * The transition is set right after super.finish so it applies to this exit.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Toolbar up navigation behaves like back and reports itself handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val TAG = "ProfileActivity"
    }
}
