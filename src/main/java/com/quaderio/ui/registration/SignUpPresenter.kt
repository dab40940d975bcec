/*
 * Sign-up presenter base bound to one view: logs out and clears local data, restores saved data
 * and then notifies the view, and checks whether a document exists through a Parse cloud function.
 */
package com.quaderio.ui.registration

import com.quaderio.core.Driver
import com.quaderio.core.base.BasePresenter
import com.parse.ParseCloud
import com.parse.ParseUser
import kotlinx.coroutines.launch

abstract class SignUpPresenter<T : SignUpView>(val view: T) : BasePresenter() {


    fun forceLogout() {
        launch {
            try {
                Driver.clearLocalData()
                // Local data is cleared first either way; logOut runs only when a user is signed
                // in.
                if (ParseUser.getCurrentUser() != null) {
                    ParseUser.logOut()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun clearSession() {
        Driver.clearSession()
    }

    fun tryRestoreDataLocal() {
        launch {
            Driver.restoreDataLocal {

                view.onPhotosSkipped(this@SignUpPresenter)
            }
        }
    }

    @Suppress("unchecked_cast")
    protected fun docExists(inputs: Map<String, String>): Boolean {
        // A null result, or an "exists" value other than true, yields false.
        val map = ParseCloud.callFunction<Any>("validateDoc", inputs) as HashMap<String, Any>?
        return map?.get("exists") == true
    }
}
