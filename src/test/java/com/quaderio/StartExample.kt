package com.quaderio

import android.app.Activity
import com.quaderio.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start example, not a test: Robolectric plays the Android host, starts the
 * launcher activity against the stand-in back end and prints the screen it reaches.
 * Run: mvn test -Dtest=StartExample (with the stand-in started).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val splash: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next = shadowOf(splash).nextStartedActivity
        TestSupport.waitUntil(30) {
            next = next ?: shadowOf(splash).nextStartedActivity
            next != null
        }
        println("The app started on ${next!!.component!!.className}")
    }
}
