/*
 * Lets a user reset a forgotten password. On API 18 and up it loads a server-hosted reset page
 * into a WebView with JavaScript on, and exposes JsBridge to that page as "Android". The page's
 * script then feeds ForgotPasswordPresenter, which answers through the view methods this class
 * overrides. On older versions a native form sends the reset request straight through the Parse
 * SDK. secondPart carries the WebView's saved URL across activity recreation.
 */
package com.quaderio.ui.account.forgotpassword

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.quaderio.ui.login.LoginActivity
import com.quaderio.ui.main.MainActivity
import com.quaderio.utils.Analytics
import com.quaderio.utils.DialogUtils
import com.quaderio.utils.EmailValidator
import com.quaderio.utils.ViewUtils
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback

class ForgotPasswordActivity : AppCompatActivity(), ForgotPasswordView {

    /**
     * Set by saveCurrentUrl and stored under "secondPart" in the instance state; on recreation it
     * is reloaded only if it points at the same server.
     */
    private var secondPart: String? = null
    /**
     * Created with this activity as its view; JsBridge forwards page calls to this same instance.
     */
    private val presenter = ForgotPasswordPresenter(this)

    /**
     * Attached only in the older-version layout, where no WebView is used.
     */
    private val sendClickListener: View.OnClickListener = View.OnClickListener {

        if (EmailValidator.isValidEmail(findViewById<EditText>(R.id.edtEmail)?.text.toString())) {
            // The dialog is indeterminate and cannot be cancelled, so it stays up until the reset
            // callback dismisses it, whatever the outcome.
            val progress = ProgressDialog.show(
                this@ForgotPasswordActivity,
                "Aguarde",
                "Enviando solicitação",
                true,
                false
            )

            // Assigned in each failure branch before use; the success branch never reads it.
            var msg: String
            ParseUser.requestPasswordResetInBackground(
                findViewById<EditText>(R.id.edtEmail)?.text.toString(),
                object : RequestPasswordResetCallback {
                    // A null exception means the reset mail was sent. EMAIL_NOT_FOUND gets its own
                    // message and analytics event, and any other error shows a generic message
                    // with no event logged.
                    override fun done(e: ParseException?) {
                        progress.dismiss()
                        if (e == null) {
                            Analytics.logEvent(
                                "Remember Password",
                                mapOf("Success" to "True"))
                            DialogUtils.showDialog(
                                this@ForgotPasswordActivity,
                                getString(R.string.senha_enviada),
                                getString(R.string.msg_sucesso_email),
                                "Ok"
                            )
                        } else if (e.code == ParseException.EMAIL_NOT_FOUND) {
                            Analytics.logEvent(
                                "Remember Password",
                                mapOf("Success" to "False"))
                            msg = getString(R.string.email_nao_encotrado)
                            DialogUtils.showDialog(
                                this@ForgotPasswordActivity,
                                getString(R.string.ops),
                                msg,
                                "Ok"
                            )
                        } else {
                            msg = getString(R.string.email_nao_enviado)
                            DialogUtils.showDialog(this@ForgotPasswordActivity, getString(R.string.ops), msg, "Ok")
                        }
                    }
                })
        } else {
            Toast.makeText(
                this@ForgotPasswordActivity,
                "Informe um e-mail válido",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Does nothing when the current layout has no progressLayout; otherwise it undoes lockScreen
     * by hiding the overlay and restoring touch input.
     */
    private fun unlockScreen() {
        if (findViewById<RelativeLayout>(R.id.progressLayout) != null) {
            ViewUtils.gone(findViewById<RelativeLayout>(R.id.progressLayout))
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun setupActionBar() {
        supportActionBar?.show()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
    }

    /**
     * The account-disabled code opens a dialog that cannot be dismissed; its OK button opens
     * LoginActivity and closes this screen. Any other code is shown as a long toast.
     */
    override fun showMessage(messageCode: Int) {
        unlockScreen()
        if (messageCode == R.string.activity_forgot_password_account_disabled) {
            AlertDialog
                .Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.activity_forgot_password_change_password_success_title))
                .setMessage(getString(R.string.activity_forgot_password_account_disabled))
                .setPositiveButton(
                    getString(R.string.fragment_sign_in_log_out_ok),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            startActivity(Intent(this@ForgotPasswordActivity, LoginActivity::class.java))
                            finish()
                        }
                    })
                .show()
        } else {
            Toast.makeText(this, getString(messageCode), Toast.LENGTH_LONG).show()
        }
    }

    override fun navigateToMain() {
        unlockScreen()
        startActivity(MainActivity.newIntent(this)); finish()
    }

    /**
     * Stores null when the layout has no WebView.
     */
    override fun saveCurrentUrl() {
        secondPart = findViewById<WebView>(R.id.webView)?.url
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog; the message is formatted
     * with the app name.
     */
    override fun showLogoutDialog() {
        unlockScreen()
        AlertDialog
            .Builder(this)
            .setCancelable(false)
            .setTitle(getString(R.string.fragment_sign_in_log_out_dialog_title))
            .setMessage(
                getString(
                    R.string.fragment_sign_in_log_out_dialog_message,
                    getString(R.string.app_name)
                )
            )
            .setPositiveButton(getString(R.string.fragment_sign_in_log_out_ok), null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.logEvent(
            "forgot_password",
            mapOf("View" to "entry"))

        // SDK_INT above JELLY_BEAN_MR1 means API 18 or later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setContentView(R.layout.activity_lembrar_senha)
            setupActionBar()

            val serverAddr: String = BuildConfig.SERVER_URL.replace(if (!BuildConfig.SERVER_URL.endsWith("/parse/")) "/parse" else "/parse/", "")

            secondPart = savedInstanceState?.getString("secondPart", null)

            // The saved URL is used only on recreation, when it is non-blank and on the same
            // server. Otherwise the start page is loaded with the server address and app package
            // as query parameters.
            if (savedInstanceState != null && !secondPart.isNullOrBlank() && isServerUrl(secondPart, serverAddr)) {
                findViewById<WebView>(R.id.webView)?.loadUrl(secondPart)
            } else {
                findViewById<WebView>(R.id.webView)?.loadUrl(
                    serverAddr + "/public/web/send_email_reset.html?" +
                        "&addr=" + serverAddr +
                        "&appPackage=com.mobapps.driver.gocar"
                )
            }
            findViewById<WebView>(R.id.webView)?.settings?.javaScriptEnabled = true
            findViewById<WebView>(R.id.webView)?.webViewClient = object : WebViewClient() {
                @Suppress("OverridingDeprecatedMember", "DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url == null || isServerUrl(url, serverAddr)) {
                        return false
                    }
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }
            }
            findViewById<WebView>(R.id.webView)?.addJavascriptInterface(JsBridge(presenter), "Android")
        } else {
            setContentView(R.layout.lembrar_senha_activity_lower_version)
            setupActionBar()
            findViewById<Button>(R.id.btSend)?.setOnClickListener(sendClickListener)
        }
    }

    private fun isServerUrl(url: String?, serverAddr: String): Boolean {
        if (url == null) return false
        val target = Uri.parse(url)
        val server = Uri.parse(serverAddr)
        return target.scheme.equals(server.scheme, ignoreCase = true) &&
            target.host.equals(server.host, ignoreCase = true) &&
            target.port == server.port
    }

    /**
     * The home arrow set up in setupActionBar behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> { onBackPressed(); return true }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before calling super so the value is part of the saved bundle.
        outState.putString("secondPart", secondPart)
        super.onSaveInstanceState(outState)
    }

    /**
     * Shows the progress overlay and makes the window ignore touches until unlockScreen clears the
     * flag; it does nothing if the layout has no progressLayout.
     */
    override fun lockScreen() {
        if (findViewById<RelativeLayout>(R.id.progressLayout) != null) {
            ViewUtils.visible(findViewById<RelativeLayout>(R.id.progressLayout))
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    // Exposed to the reset page's JavaScript as "Android"
    class JsBridge(private val presenter: ForgotPasswordPresenter) {
        /**
         * The page's script calls these on the WebView's background thread, not the main thread;
         * both pass their values unchanged to the presenter.
         */
        @JavascriptInterface
        fun isSecondPart(isSecond: String?) {
            presenter.isSecondPart(isSecond)
        }

        @JavascriptInterface
        fun loginInApp(username: String?, pass: String?) {
            presenter.loginInApp(username, pass)
        }
    }
}
