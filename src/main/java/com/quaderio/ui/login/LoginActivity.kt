/*
 * Sets its layout and does nothing else; the screen's behaviour comes from what that layout holds.
 */
package com.quaderio.ui.login

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mobapps.driver.gocar.R

/**
 * Hosts the login navigation graph: sign-in, then the registration steps (data, documents,
 * finish).
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
    }
}
