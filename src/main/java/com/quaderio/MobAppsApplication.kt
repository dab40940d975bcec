/*
 * Sets up the application process: onCreate starts Parse, Firebase and the connectivity receiver,
 * then registers the application for its own activity lifecycle callbacks. Only the started and
 * stopped callbacks act. They keep a count of visible activities, which isInForeground reads from
 * anywhere through the companion object. clearSession ends the driver's session both in memory and
 * on Parse.
 */
package com.quaderio

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.mobapps.driver.gocar.BuildConfig
import com.parse.Parse
import com.parse.ParseUser
import com.quaderio.core.CoreHub
import com.quaderio.core.Driver

/**
 * Starts Parse (server from the build, local datastore on), Firebase (settings in
 * res/values/firebase.xml) and the connectivity hub; counts the started activities to know
 * whether the app is in foreground.
 */
class MobAppsApplication : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        // Parse goes first because AppPreferences and the other core objects get their context
        // from Parse.getApplicationContext, so they need Parse initialized.
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(BuildConfig.PARSE_APPLICATION_ID)
                .clientKey(BuildConfig.PARSE_CLIENT_KEY)
                .server(BuildConfig.SERVER_URL)
                .enableLocalDataStore()
                .build()
        )
        FirebaseApp.initializeApp(this)
        CoreHub.instance.start(this)
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var startedActivities = 0

        /**
         * When the app moves between two activities, the new one starts before the old one stops.
         * The count goes 1, 2, 1, so the app never reads as backgrounded during the switch.
         */
        fun isInForeground(): Boolean = startedActivities > 0

        /** Signs the driver out and drops its data in memory. */
        fun clearSession() {
            Driver.clearSession()
            ParseUser.logOut()
        }
    }
}
