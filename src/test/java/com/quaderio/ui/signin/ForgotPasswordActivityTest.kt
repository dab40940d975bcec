/*
 * Opens the password-reset activity with no session and checks that its web view loaded the reset
 * page from the server root. It also checks that the served page itself calls the JS bridge, then
 * calls the bridge the way that page does. The bridge's isSecondPart call has to take effect
 * first. The test waits until it shows up in the activity's saved state before calling loginInApp,
 * which must sign the seeded driver in and start MainActivity.
 */
package com.quaderio.ui.signin

import android.os.Bundle
import android.webkit.WebView
import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.parse.ParseUser
import com.quaderio.MobAppsApplication
import com.quaderio.TestSupport
import com.quaderio.core.Driver
import com.quaderio.ui.account.forgotpassword.ForgotPasswordActivity
import com.quaderio.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The stand-in's reset page in the web view, its JS bridge called as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {

    @Test
    fun theResetPageLogsTheDriverInThroughTheBridge() {
        MobAppsApplication.clearSession()
        val controller = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup()
        val web = controller.get().findViewById<WebView>(R.id.webView)
        val page = shadowOf(web).lastLoadedUrl
        // The server root is SERVER_URL without its trailing "parse/"; the loaded URL doubles as
        // the assertion message, so a failure prints it.
        assertTrue(page, page.startsWith(BuildConfig.SERVER_URL.removeSuffix("parse/") + "public/web/send_email_reset.html?"))
        // The page the web view opens is served and calls the bridge.
        assertTrue(URL(page).readText().contains("bridge.loginInApp("))

        val bridge = shadowOf(web).getJavascriptInterface("Android") as ForgotPasswordActivity.JsBridge
        bridge.isSecondPart("true")
        // Saving state into a fresh Bundle on every poll is how the test reads the activity's
        // "secondPart" value, which is expected to equal the loaded page URL.
        TestSupport.waitUntil { Bundle().also { controller.saveInstanceState(it) }.getString("secondPart") == page }

        bridge.loginInApp(TestSupport.DRIVER_PHONE, TestSupport.DRIVER_PASSWORD)
        TestSupport.waitUntil {
            shadowOf(controller.get()).nextStartedActivity?.component?.className == MainActivity::class.java.name
        }
        // Success needs all three signals at once: MainActivity started, Parse's current user
        // named by the phone, and the driver row loaded into Driver.
        assertEquals(TestSupport.DRIVER_PHONE, ParseUser.getCurrentUser().username)
        assertEquals("driver0001", Driver.driverId)
    }
}
