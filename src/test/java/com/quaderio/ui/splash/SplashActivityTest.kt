/*
 * Starts SplashActivity against each kind of session it might find and checks where it routes or
 * which message it shows. A missing session leads to LoginActivity, a valid one to MainActivity
 * with the driver row loaded. A session revoked on the server shows a dialog and signs the user
 * out. An unreachable server or a forced version above the app's own version keeps the splash on
 * screen with a message. Tests that change global state, such as Parse's static server address or
 * the stored forced version, put it back in finally blocks.
 */
package com.quaderio.ui.splash

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.parse.ParseSession
import com.parse.ParseUser
import com.quaderio.MobAppsApplication
import com.quaderio.TestSupport
import com.quaderio.core.AppPreferences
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
import java.net.URL

/** The launcher screen on the session it finds (seeded driver 11999990001 of the stand-in). */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun signOut() = MobAppsApplication.clearSession()

    private fun start(): Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun nextScreen(activity: Activity): String? {
        // The started-activity queue is consumed by reading it, so the first intent found is kept
        // and the wait only polls while nothing has started.
        var next = shadowOf(activity).nextStartedActivity
        TestSupport.waitUntil(30) {
            next = next ?: shadowOf(activity).nextStartedActivity
            next != null
        }
        // Returns the class name of the started screen; if none starts within the wait, the wait
        // gives up before the non-null assertions are reached.
        return next!!.component!!.className
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.message() = findViewById<TextView>(R.id.connectionErrorMessage).text.toString()

    @Test
    fun freshInstallOpensLoginAndASignedInDriverOpensMain() {
        assertEquals(LoginActivity::class.java.name, nextScreen(start()))

        ParseUser.logIn(TestSupport.DRIVER_PHONE, TestSupport.DRIVER_PASSWORD)
        // A second splash in the same test: the login just performed gives it a valid session.
        assertEquals(MainActivity::class.java.name, nextScreen(start()))
        // The splash loaded the driver's row from the server.
        assertEquals("driver0001", Driver.driverId)
    }

    @Test
    fun aSessionTheServerRefusedShowsTheDialogAndSignsOut() {
        ParseUser.logIn(TestSupport.DRIVER_PHONE, TestSupport.DRIVER_PASSWORD)
        // Revoked on the server while the device still holds its token.
        ParseSession.getCurrentSessionInBackground().apply { waitForCompletion() }.result.delete()

        val splash = start()
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(splash.getString(R.string.activity_splash_session_invalid_dialog_title), shadowOf(dialog).title)
        // The sign-out happens in the background, so the current user is awaited rather than
        // checked right away.
        TestSupport.waitUntil { ParseUser.getCurrentUser() == null }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextScreen(splash))
    }

    @Test
    fun theServerDownShowsTheConnectionError() {
        ParseUser.logIn(TestSupport.DRIVER_PHONE, TestSupport.DRIVER_PASSWORD)
        // Parse's server address (set by Parse.initialize) pointed at a closed port for this test
        // only, with its retries made quick.
        val server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server").apply { isAccessible = true }
        // defaultInitialRetryDelay is a static field read through reflection; its old value is
        // saved so it can be restored.
        val retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredField("defaultInitialRetryDelay").apply { isAccessible = true }
        val delay = retryDelay.get(null)
        // Port 1 is closed, so every request fails to connect.
        server.set(null, URL("http://127.0.0.1:1/parse/"))
        // A 1 ms initial delay makes the retries finish quickly, so the connection error shows up
        // within the wait.
        retryDelay.set(null, 1L)
        try {
            val splash = start()
            TestSupport.waitUntil { splash.shown(R.id.connectionErrorAnimation) }
            assertEquals(splash.getString(R.string.activity_splash_connection_error_message), splash.message())
            // Nothing starts on this error: the splash stays on screen.
            assertNull(shadowOf(splash).nextStartedActivity)
        } finally {
            // Restores the configured server, because the field is static and every later test
            // would otherwise hit the closed port.
            server.set(null, URL(BuildConfig.SERVER_URL))
            retryDelay.set(null, delay)
        }
    }

    @Test
    fun anOutdatedVersionShowsUpdateRequired() {
        ParseUser.logIn(TestSupport.DRIVER_PHONE, TestSupport.DRIVER_PASSWORD)
        // The forced version a forced-update push stored on the device.
        AppPreferences.getInstance().setForceUpdateVersion(BuildConfig.VERSION_CODE + 1)
        try {
            // A forced version one above VERSION_CODE, for example 43 against 42, is enough to
            // block the app.
            val splash = start()
            TestSupport.waitUntil { splash.shown(R.id.updateButton) }
            assertEquals(splash.getString(R.string.activity_splash_new_update_message), splash.message())
            assertNull(shadowOf(splash).nextStartedActivity)
        } finally {
            // Zero resets the stored forced version so later tests are not blocked.
            AppPreferences.getInstance().setForceUpdateVersion(0)
        }
    }
}
