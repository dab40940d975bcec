/*
 * Chooses where the splash screen goes once the app starts. loadSession checks for a cached Parse
 * user and then asks the server for the session, and only a valid session reaches initialize.
 * initialize checks the forced update version, initializes ParseDriver and waits for RideManager
 * before going to main. A connection failure in either stage sets connectionFailed, which lets
 * onConnectionChanged rerun loadSession with the database kept from the first call.
 */
package com.quaderio.ui.splash

import com.mobapps.driver.gocar.BuildConfig
import com.quaderio.core.AppPreferences
import com.quaderio.core.ParseDriver
import com.quaderio.core.RideManager
import com.quaderio.core.SessionTokenCallback
import com.quaderio.core.base.BasePresenter
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.utils.runOnMainThread
import com.parse.ParseException
import com.parse.ParseSession
import com.parse.ParseUser
import kotlinx.coroutines.launch

/**
 * Loads the session for the splash: login without a user, the invalid-session dialog when the
 * server refuses the token, connection or loading errors, update required, else main.
 */
class SplashPresenter(private val view: SplashView) : BasePresenter() {

    /**
     * Stored so that onConnectionChanged can rerun loadSession with the same database; it is read
     * there only after an isInitialized check.
     */
    lateinit var appRoomDatabase: AppRoomDatabase

    /**
     * Cleared at every loadSession, so a later success or a different error stops the automatic
     * retry on reconnect.
     */
    private var connectionFailed = false

    fun loadSession(appRoomDatabase: AppRoomDatabase) {
        this.appRoomDatabase = appRoomDatabase
        connectionFailed = false
        view.hideErrorViews()
        // Without a cached user there is no session token to check, so the server call is skipped.
        if (ParseUser.getCurrentUser() == null) {
            view.navigateToLogin()
            return
        }
        // Any result other than the three named ones falls to the generic loading error.
        ParseSession.getCurrentSessionInBackground(SessionTokenCallback { result ->
            when (result) {
                ParseDriver.SaveResult.SUCCESS -> initialize()
                ParseDriver.SaveResult.INVALID_SESSION_TOKEN -> {
                    // The refused user is logged out before the dialog, so the next loadSession
                    // goes straight to login.
                    ParseUser.logOutInBackground()
                    view.showSessionInvalidDialog()
                }
                ParseDriver.SaveResult.IO_EXCEPTION -> showConnectionError()
                else -> view.showLoadingError()
            }
        })
    }

    private fun showConnectionError() {
        connectionFailed = true
        view.showConnectionError()
    }

    private fun initialize() {
        launch {
            try {
                // The forced version comes from the forced-update push.
                if (BuildConfig.VERSION_CODE < AppPreferences.getInstance().getForceUpdateVersion()) {
                    runOnMainThread { view.showUpdateRequired() }
                    return@launch
                }
                // navigateToMain runs only after both calls return; a throw from either one lands
                // in the catch below instead.
                ParseDriver.initialize()
                RideManager.awaitInstance()
                runOnMainThread { view.navigateToMain() }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread {
                    // Only a Parse CONNECTION_FAILED arms the reconnect retry; any other
                    // exception, including a RideManager failure, shows the loading error.
                    if (e is ParseException && e.code == ParseException.CONNECTION_FAILED) showConnectionError()
                    else view.showLoadingError()
                }
            }
        }
    }

    override fun onConnectionChanged(isConnected: Boolean, airplaneMode: Boolean) {
        // Back online after a connection error: the session is loaded again.
        if (isConnected && connectionFailed && ::appRoomDatabase.isInitialized) {
            // loadSession calls the view, so it is posted to the main thread.
            launch { runOnMainThread { loadSession(appRoomDatabase) } }
        }
    }
}
