/*
 * Splash screen that asks the presenter to load the session on every resume and reacts to its
 * callbacks by leaving for the login or main screen, or by switching between loading,
 * connection-error, loading-error and update-required views. The presenter is registered with
 * CoreHub in onCreate and unregistered in onDestroy, so that registration lasts only as long as
 * the activity. The retry button repeats the session load after restoring the loading state, and
 * the update button opens the store listing.
 */
package com.quaderio.ui.splash

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import com.mobapps.driver.gocar.R
import com.quaderio.core.CoreHub
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.ui.login.LoginActivity
import com.quaderio.ui.main.MainActivity
import com.quaderio.utils.gone
import com.quaderio.utils.setVisible

class SplashActivity : Activity(), SplashView {
    /**
     * The presenter receives this activity as its SplashView, so its results come back through the
     * overridden view methods below.
     */
    private val presenter =
        SplashPresenter(
            this
        )

    /**
     * Kept so that a repeated invalid-session callback does not stack a second dialog over one
     * that is still visible.
     */
    private var sessionDialog: AlertDialog? = null

    companion object {
        const val TAG = "SplashActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        CoreHub.instance.register(presenter)
        this.setupClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        CoreHub.instance.unregister(presenter)
    }

    private fun setupClickListeners() {
        // Retry shows the spinner and hides the error views before reloading, so the old failure
        // is not on screen while the new attempt runs.
        findViewById<CardView>(R.id.loadingErrorButton).setOnClickListener {
            findViewById<ProgressBar>(R.id.loading).setVisible()
            findViewById<CardView>(R.id.loadingErrorButton).gone()
            findViewById<TextView>(R.id.connectionErrorMessage).gone()
            presenter.loadSession(AppRoomDatabase.get(this))
        }
        findViewById<CardView>(R.id.updateButton).setOnClickListener {
            findViewById<ProgressBar>(R.id.loading).setVisible()
            findViewById<CardView>(R.id.updateButton).gone()
            findViewById<CardView>(R.id.loadingErrorButton).gone()
            findViewById<TextView>(R.id.connectionErrorMessage).gone()
            // The market URI needs an app that can handle it; if starting that activity throws,
            // the same listing is opened as a web link instead.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mobapps.driver.gocar")))
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mobapps.driver.gocar")))
            }
        }
    }

    /**
     * Loading here rather than in onCreate re-checks the session each time the screen returns to
     * the foreground, for example after the user comes back from the store.
     */
    override fun onResume() {
        super.onResume()
        presenter.loadSession(AppRoomDatabase.get(this))
    }

    override fun navigateToLogin() {
        // Finishing before starting the next screen keeps the splash out of the back stack.
        finish()
        startActivity(Intent(this, LoginActivity::class.java))
    }

    override fun navigateToMain() {
        finish()
        startActivity(MainActivity.newIntent(this))
    }

    override fun showSessionInvalidDialog() {
        // The isFinishing check avoids showing a dialog on a closing activity, and the isShowing
        // check, where a null dialog counts as not showing, prevents duplicates.
        if (!isFinishing && (sessionDialog?.isShowing != true)) {
            sessionDialog =
                AlertDialog
                    .Builder(this)
                    .setTitle(getString(R.string.activity_splash_session_invalid_dialog_title))
                    .setMessage(getString(R.string.activity_splash_session_invalid_dialog_message))
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        finish()
                        // The dialog is not cancelable, so OK is the only way out, and it leads to
                        // login in the same way as navigateToLogin.
                        startActivity(Intent(this, LoginActivity::class.java))
                    }.setCancelable(
                        false
                    ).show()
        }
    }

    /**
     * Restores the loading state, but leaves the update button as it is.
     */
    override fun hideErrorViews() {
        findViewById<ProgressBar>(R.id.loading).setVisible()
        findViewById<CardView>(R.id.loadingErrorButton).gone()
        findViewById<LottieAnimationView>(R.id.connectionErrorAnimation).gone()
        findViewById<TextView>(R.id.connectionErrorMessage).gone()
    }

    /**
     * Unlike showLoadingError, this offers no retry button, only the animation and the message.
     */
    override fun showConnectionError() {
        findViewById<ProgressBar>(R.id.loading).gone()
        findViewById<LottieAnimationView>(
            R.id.connectionErrorAnimation
        ).setVisible()
        findViewById<TextView>(R.id.connectionErrorMessage).text = getString(R.string.activity_splash_connection_error_message)
        findViewById<TextView>(R.id.connectionErrorMessage).setVisible()
        findViewById<LottieAnimationView>(R.id.connectionErrorAnimation).playAnimation()
    }

    /**
     * Shows the retry button, whose listener hides these views again and reloads the session.
     */
    override fun showLoadingError() {
        findViewById<ProgressBar>(R.id.loading).gone()
        findViewById<CardView>(R.id.loadingErrorButton).setVisible()
        findViewById<TextView>(R.id.connectionErrorMessage).text = getString(R.string.activity_splash_loading_error_message)
        findViewById<TextView>(R.id.connectionErrorMessage).setVisible()
    }

    /**
     * Only the update button is offered, and the error message view is reused to show the update
     * text.
     */
    override fun showUpdateRequired() {
        findViewById<ProgressBar>(R.id.loading).gone()
        findViewById<CardView>(R.id.updateButton).setVisible()
        findViewById<TextView>(R.id.connectionErrorMessage).text = getString(R.string.activity_splash_new_update_message)
        findViewById<TextView>(R.id.connectionErrorMessage).setVisible()
    }
}
