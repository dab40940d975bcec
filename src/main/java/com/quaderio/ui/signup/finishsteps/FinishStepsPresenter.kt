/*
 * Completes driver registration: it signs up or reuses a Parse user, saves the driver record,
 * uploads the collected document files, then logs out and reports the outcome to the view.
 * initPresenter is the entry point; it reads the app config in a coroutine and picks saveDriver,
 * saveDocuments (the retry path) or only the finish message. saveDriver calls saveDocuments only
 * after a successful save when document files were passed in. Both save paths share the
 * presenter's fields, and every view call is marshalled through runOnMainThread.
 */
package com.quaderio.ui.signup.finishsteps

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.mobapps.driver.gocar.BuildConfig
import com.mobapps.driver.gocar.R
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.core.AppSession
import com.quaderio.core.Driver
import com.quaderio.core.ParseDriver
import com.quaderio.data.AppConfig
import com.quaderio.ui.registration.SignUpPresenter
import com.quaderio.utils.Analytics
import com.quaderio.utils.runOnMainThread
import com.parse.ParseACL
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.Serializable

class FinishStepsPresenter(view: FinishStepsView) : SignUpPresenter<FinishStepsView>(view) {
    /**
     * Set only by loadDocumentsFromConfig, and only when the config carries a documents list; read
     * by the fallback branch of documentTitle and documentKey.
     */
    private lateinit var documents: Array<AppConfig.Documents>

    companion object {
        private const val TAG = "FinishStepsPresenter"
        // Appended to the package name when subscribing, giving the topic
        // "com.mobapps.driver.gocar_aguardando_aprovacao".
        const val FIREBASE_TOPICO_AGUARDANDO_APROVACAO = "_aguardando_aprovacao"
    }

    /**
     * Document key to uploaded file, taken from docsUser in initPresenter; null means nothing to
     * upload, so saveDriver finishes and logs out by itself.
     */
    private var mDocsValidation: MutableMap<String, ParseFile>? = null
    /**
     * Set by saveDriver for a reused existing session; it links the Cliente row, spares the user
     * from deletion on error and is passed to the document error view.
     */
    private var isClient = false
    private var isBike = false
    /**
     * Stays true unless the config supplies documents; while true every file becomes a column on
     * the driver object, otherwise only FOTO does.
     */
    private var isOldDocsForm = true
    private var driverMessage: String? = null

    /**
     * The six fixed keys map to driver column names, e.g. "CNH" gives "cnh"; any other key takes
     * the title of the matching config entry, and first throws NoSuchElementException if none
     * matches.
     */
    private fun documentTitle(key: String): String? =
            when (key) {
                "DOCUMENTO" -> "documento_moto"
                "CNH" -> "cnh"
                "FOTO" -> "foto"
                "ANTECEDENTES" -> "antecedentes_criminais"
                "RESIDENCIA" -> "comprovante_residencia"
                "ALVARA" -> "alvara"
                else -> documents.first { it.key == key }.title
            }

    /**
     * Same fixed table as documentTitle, but the fallback returns the config entry's own key, so
     * an unknown key throws instead of passing through.
     */
    private fun documentKey(key: String): String? =
            when (key) {
                "DOCUMENTO" -> "documento_moto"
                "CNH" -> "cnh"
                "FOTO" -> "foto"
                "ANTECEDENTES" -> "antecedentes_criminais"
                "RESIDENCIA" -> "comprovante_residencia"
                "ALVARA" -> "alvara"
                else -> documents.first { it.key == key }.key
            }

    private fun saveDocuments() {

        launch {
            // Loaded before the loop so isOldDocsForm and documents reflect the config when
            // choosing where each file goes.
            loadDocumentsFromConfig()

            try {
                mDocsValidation?.forEach { cursor ->
                    if (isOldDocsForm || cursor.key.uppercase() == "FOTO") {
                        // Each file is saved in its own driver save; an ERROR result throws, skips
                        // the remaining files and lands in the catch.
                        Driver.fetch().apply {
                            // The key is uppercased first, so "foto" and "FOTO" both map to the
                            // "foto" column.
                            getParseObject().put(documentKey(cursor.key.uppercase()), cursor.value)
                            if (saveChanges() == ParseDriver.SaveResult.ERROR) {
                                throw Exception("Save error")
                            }
                        }

                    } else {
                        // New-form files become RequiredDocs rows with the driver's ACL and a
                        // "taxista" pointer back to the driver; here the key is not uppercased.
                        ParseObject("RequiredDocs").apply {
                            acl = Driver.getParseObject().acl
                            put("title", documentTitle(cursor.key))
                            put("key", documentKey(cursor.key))
                            put("taxista", Driver.getParseObject())
                            put("file", cursor.value)
                            save()
                        }
                    }
                }
                Analytics.logEvent(
                        "registration",
                        mapOf("status" to "completed")
                )

                // Logout happens only after every file saved; on failure the session stays so the
                // upload can be retried.
                ParseUser.logOut()
                runOnMainThread {
                    // A blank config message falls back to the built-in success string.
                    if(driverMessage.isNullOrBlank()) {
                        view.showFinishMessage(R.string.fragment_finish_steps_register_success_message)
                    } else {
                        view.showDriverMessage(driverMessage ?: "")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showSaveDocumentsError(isClient, isBike) }
            }
        }
    }

    private fun saveDriver() {
        launch {
            try {
                Driver.apply {
                    // Every new driver starts with only cash enabled.
                    val paymentMethods = JSONObject().apply {
                        put("money", true)
                        put("creditMachine", false)
                        put("debitMachine", false)
                        put("voucher", false)
                        put("payInApp", false)
                    }
                    setPaymentMethods(paymentMethods)

                    // Throws into the outer catch, which shows the fail message.
                    val user = getParseUser() ?: throw Exception("User is not initialized in ParseDriver")

                    // With no logged-in user a new account is signed up. An existing session not
                    // signed up here means a client account is reused, and its Cliente row is
                    // linked below.
                    if (ParseUser.getCurrentUser() == null) {
                        user.signUp()
                    } else if (!ParseUser.getCurrentUser().isNew) {
                        isClient = true
                    }

                    Driver.getParseUser().let {
                        // The ACL gives the user access with public read turned off, and is set
                        // before saveChanges so the save carries it.
                        ParseACL(it).apply {
                            setPublicReadAccess(false)
                            Driver.getParseObject().acl = this
                        }
                    }

                    // The driver is saved inactive.
                    setActive(false)

                    when (saveChanges()) {
                        ParseDriver.SaveResult.SUCCESS -> {
                            FirebaseMessaging.getInstance()
                                .subscribeToTopic("com.mobapps.driver.gocar$FIREBASE_TOPICO_AGUARDANDO_APROVACAO")
                            // The token is stored asynchronously, so it can complete after the
                            // rest of this branch, including logout.
                            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object: OnSuccessListener<InstanceIdResult> {
                                override fun onSuccess(instanceIdResult: InstanceIdResult) {
                                    setPushToken(instanceIdResult.token)
                                    savePushToken()
                                    AppSession.getInstance().setAppVersion(BuildConfig.VERSION_NAME)
                                }
                            })

                            if (isClient) {
                                // selectKeys with an empty list fetches the row without its
                                // fields; if the query finds no row, first throws and the outer
                                // catch shows the fail message although the driver was already
                                // saved.
                                val cliente = ParseQuery.getQuery<ParseObject>("Cliente")
                                        .whereEqualTo("user", ParseUser.getCurrentUser())
                                        .selectKeys(mutableListOf())
                                        .first
                                cliente.apply {
                                    this.put("taxistaId", Driver.getObjectId())
                                    this.save()
                                }
                            }

                            // With documents, saveDocuments reports completion and logs out;
                            // without them, this branch does it.
                            mDocsValidation?.let { saveDocuments() } ?: run {
                                ParseUser.logOut()
                                runOnMainThread {
                                    if (driverMessage.isNullOrBlank()) {
                                        view.showFinishMessage(R.string.fragment_finish_steps_register_success_message)
                                    } else {
                                        view.showDriverMessage(driverMessage ?: "")
                                    }
                                }
                            }
                        }

                        // The session and user are kept, so the view can retry through
                        // saveReferrer or removeReferrerAndSaveDriver.
                        ParseDriver.SaveResult.ERROR_INVALID_REFERRER -> {
                            runOnMainThread {
                                view.showReferrerError(R.string.fragment_finish_referrer_invalid_message)
                            }
                        }

                        ParseDriver.SaveResult.ERROR -> {
                            // Deletes the user signed up here, so a failed save does not leave the
                            // account behind; a client keeps its own account.
                            if (!isClient && ParseUser.getCurrentUser() != null) ParseUser.getCurrentUser().delete()
                            runOnMainThread {
                                view.showFinishMessage(R.string.fragment_finish_steps_register_fail_message)
                            }
                        }

                        else -> {
                        }
                    }
                }
            } catch (e: Exception) {
                runOnMainThread {
                    view.showFinishMessage(R.string.fragment_finish_steps_register_fail_message)
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Drops the referrer field and reruns the whole driver save.
     */
    fun removeReferrerAndSaveDriver() {
        Driver.getParseObject().remove("referrer")
        saveDriver()
    }


    /**
     * A blank referrer removes the field; a shorter code stops before saving, e.g. "ABC1234" (7
     * characters) is rejected while "ABC12345" is stored as {"id":"ABC12345"}.
     */
    fun saveReferrer(referrer: String) {
        if (!referrer.isNullOrBlank()) {

            if (referrer.length < 8) {
                view.showReferrerError(R.string.fragment_email_referrer_invalid_size_message)
                return
            }

            Driver.setReferrer(JSONObject().put("id", referrer))

        } else {
            Driver.getParseObject().remove("referrer")
        }

        saveDriver()
    }

    /**
     * A config without documents leaves isOldDocsForm as it was and documents uninitialized.
     */
    private fun loadDocumentsFromConfig() {
        AppConfigHolder.getConfig().apply {
            documents?.let { docs ->
                this@FinishStepsPresenter.documents = docs
                isOldDocsForm = false
            }
        }
    }

    fun initPresenter(docsUser: Serializable?,
                      registerActive: Boolean?,
                      isBike: Boolean,
                      retryTakePhotos: Boolean) {
        this.isBike = isBike

        launch {
            val config = AppConfigHolder.getConfig()

            driverMessage = config.mensagemRegistroCondutor
            val phone = config.telefoneContato

            if (!phone.isNullOrBlank()) {
                runOnMainThread { view.showContactPhone(config.telefoneContato ?: "") }
            }

            // A null registerActive counts as active; an inactive registration only shows the
            // message and saves nothing.
            if (registerActive == null || registerActive) {
                // docsUser is used as the key-to-file map; null leaves mDocsValidation null.
                docsUser?.let { mDocsValidation = it as MutableMap<String, ParseFile> }
                // On retry the driver save is skipped and only the documents are uploaded.
                if (retryTakePhotos) saveDocuments() else saveDriver()
            } else {
                runOnMainThread {
                    if (driverMessage.isNullOrBlank()) {
                        view.showFinishMessage(R.string.fragment_finish_steps_register_success_message)
                    } else {
                        view.showDriverMessage(config.mensagemRegistroCondutor ?: "")
                    }
                }
            }
        }
    }
}
