/*
 * Shows a simple informational alert from any Context.
 */
package com.quaderio.utils

import android.app.AlertDialog
import android.content.Context

object DialogUtils {

    /**
     * A message dialog with one button that closes it.
     */
    fun showDialog(context: Context, title: String, message: String, buttonText: String) {
        // show builds and displays the dialog at once, so the context must be able to host a
        // window, such as an Activity.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
