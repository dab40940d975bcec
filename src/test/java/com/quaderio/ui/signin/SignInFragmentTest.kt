/*
 * Drives LoginActivity's two-step sign-in, phone first and then password, through its views
 * against the seeded back end, with a fresh activity per test. The phone step picks the branch: a
 * known driver reveals the password field, and an unknown number opens the required-documents
 * dialog that leads to the data step. A passenger's number opens the passenger dialog, and a
 * malformed number is refused on the field itself. A sign-in counts as successful only when
 * MainActivity has started, Parse's current user matches and Driver.driverId is loaded.
 */
package com.quaderio.ui.signin

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.navigation.Navigation
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R
import com.parse.ParseUser
import com.quaderio.MobAppsApplication
import com.quaderio.TestSupport
import com.quaderio.core.Driver
import com.quaderio.ui.login.LoginActivity
import com.quaderio.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** The sign-in fragment inside LoginActivity's navigation graph, against the stand-in's checkPhone. */
@RunWith(RobolectricTestRunner::class)
class SignInFragmentTest {

    /**
     * Runs before every test so that no Parse user or driver state carries over and each test
     * begins at the phone step.
     */
    @Before
    fun signOut() = MobAppsApplication.clearSession()

    private fun start(): Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * One signIn button submits both steps, so the field passed in decides which step the click
     * belongs to.
     */
    private fun Activity.submit(field: Int, text: String) {
        findViewById<EditText>(field).setText(text)
        findViewById<View>(R.id.signIn).performClick()
    }

    /** The phone step of the seeded driver, up to the password field. */
    private fun Activity.phoneStep() {
        submit(R.id.txtInputPhone, TestSupport.DRIVER_PHONE)
        // The password container becomes visible only after the server answers for a known driver,
        // hence the wait rather than a direct check.
        TestSupport.waitUntil { findViewById<View>(R.id.containerPassword).visibility == View.VISIBLE }
    }

    @Test
    fun theSeededDriverSignsInByPhoneAndPasswordAndOpensMain() {
        val login = start()
        login.phoneStep()
        login.submit(R.id.txtInputPassword, TestSupport.DRIVER_PASSWORD)

        TestSupport.waitUntil { shadowOf(login).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals(TestSupport.DRIVER_PHONE, ParseUser.getCurrentUser().username)
        assertEquals("driver0001", Driver.driverId)
    }

    @Test
    fun anUnknownPhoneShowsTheDocumentsAndGoesOnToTheDataStep() {
        val login = start()
        login.submit(R.id.txtInputPhone, "11977770000")

        // An unknown number goes through a server check first, so the documents dialog appears
        // asynchronously and has to be awaited.
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val docs = dialog.findViewById<ListView>(R.id.listDocsRequired).adapter
        // The document titles of the config row's jsonConfig.documents.
        assertEquals(listOf("cnh", "foto"), (0 until docs.count).map { docs.getItem(it) })

        // The positive button leads to the data step, and idling the main looper lets the
        // navigation run before the destination is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val nav = Navigation.findNavController(login, R.id.navHostLogin)
        assertEquals(R.id.dataUserFragment, nav.currentDestination?.id)
        // The bare digits typed in are passed on formatted: "11977770000" arrives as
        // "(11)97777-0000".
        assertEquals("(11)97777-0000", nav.currentBackStackEntry?.arguments?.getString("phone"))
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndSignsNobodyIn() {
        val login = start()
        login.phoneStep()
        login.submit(R.id.txtInputPassword, "errada123")

        val layout = login.findViewById<TextInputLayout>(R.id.txtLayoutPassword)
        TestSupport.waitUntil { layout.error != null }
        assertEquals(login.getString(R.string.fragment_sign_in_wrong_password), layout.error.toString())
        // The current user and the next started activity both stay null, so a wrong password
        // leaves no partial sign-in behind.
        assertNull(ParseUser.getCurrentUser())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun anInvalidPhoneIsRefusedAndAPassengerPhoneShowsThePassengerDialog() {
        val login = start()
        login.submit(R.id.txtInputPhone, "1199")
        // There is no wait here: a four-digit number is refused before any server call, so the
        // field's error is already set once the click returns.
        assertEquals(login.getString(R.string.fragment_sign_in_invalid_phone), login.findViewById<EditText>(R.id.txtInputPhone).error?.toString())

        // The seeded passenger account (Cliente cliente0001).
        login.submit(R.id.txtInputPhone, "11988880001")
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(
            login.getString(R.string.fragment_sign_in_has_passenger_account_dialog_title),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title
        )
        // The passenger branch also shows the password field behind its dialog.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.containerPassword).visibility)
    }
}
