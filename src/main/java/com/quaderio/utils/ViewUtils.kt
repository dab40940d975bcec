/*
 * Null-tolerant wrappers: a null view is ignored, any other view gets the extension call.
 */
package com.quaderio.utils

import android.view.View

object ViewUtils {

    fun gone(view: View?) {
        view?.gone()
    }

    fun visible(view: View?) {
        view?.visible()
    }
}
