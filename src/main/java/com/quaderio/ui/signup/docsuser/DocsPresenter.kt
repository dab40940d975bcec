package com.quaderio.ui.signup.docsuser

import android.content.DialogInterface
import com.mobapps.driver.gocar.R
import com.quaderio.core.Driver
import com.quaderio.core.ParseDriver
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.ui.registration.SignUpPresenter
import com.quaderio.utils.runOnMainThread
import com.parse.ParseFile
import kotlinx.coroutines.launch

/**
 * Documents step: one photo per document the config lists (the `documents` of its JSON config,
 * else its `documentosMotorista` column), each uploaded as a ParseFile.
 */
class DocsPresenter(view: DocsView) : SignUpPresenter<DocsView>(view) {

    private var isClient = false
    private var isBike = false
    private var retryTakePhotos = false
    private val documents = mutableListOf<String>()
    private val docsUser = HashMap<String, ParseFile>()
    private var current = 0

    fun setup(isClient: Boolean?, isBike: Boolean, retryTakePhotos: Boolean) {
        this.isClient = isClient ?: false
        this.isBike = isBike
        this.retryTakePhotos = retryTakePhotos
    }

    fun start() {
        view.updateTabIndicators(isClient)
        if (documents.isNotEmpty()) {
            view.showDocument(documents[current])
            return
        }
        launch {
            try {
                val config = AppConfigHolder.config()
                val configDocuments = config.documents
                val keys = config.documentosMotorista
                if (configDocuments != null) configDocuments.forEach { documents.add(it.key) }
                else if (keys != null) for (i in 0 until keys.length()) documents.add(keys.getString(i))
                runOnMainThread {
                    if (documents.isEmpty()) view.onDocsUploaded(null, retryTakePhotos, isBike)
                    else view.showDocument(documents[current])
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showError(R.string.err_load_documents) }
            }
        }
    }

    /** Takes back the registration's row kept on the device by release(). */
    fun restoreState() {
        launch { Driver.restoreDataLocal { } }
    }

    /** Keeps the registration's row on the device, for restoreState(). */
    fun release() {
        Driver.getParseObject().pinInBackground(ParseDriver.DRIVER_PIN)
    }

    fun sendPhotoData(bytes: ByteArray, dialog: DialogInterface) {
        val key = documents[current]
        launch {
            try {
                val file = ParseFile("${key.lowercase()}.jpg", bytes)
                file.save()
                docsUser[key] = file
                current++
                runOnMainThread {
                    dialog.dismiss()
                    if (current < documents.size) view.showDocument(documents[current])
                    else view.onDocsUploaded(docsUser, retryTakePhotos, isBike)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread {
                    dialog.dismiss()
                    view.showError(R.string.err_send_photo)
                }
            }
        }
    }
}
