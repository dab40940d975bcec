/*
 * Walks the driver registration flow that starts on the login screen: sign-in, documents dialog,
 * data form, one camera step per document, and the referrer step. Each test reads whichever
 * fragment is primary in the login nav host and waits for the next fragment type before acting on
 * it. It also leaves the server as it found it by deleting the rows it created inside finally
 * blocks. The camera's log tag is read to count starts, stops and lens changes across lifecycle
 * transitions. Camera permission is granted before every test, and one test withdraws it on
 * purpose.
 */
package com.quaderio.ui.signup

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.driver.gocar.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.quaderio.TestSupport.waitUntil
import com.quaderio.core.Driver
import com.quaderio.ui.login.LoginActivity
import com.quaderio.ui.signin.SignInFragment
import com.quaderio.ui.signup.datauser.DataUserFragment
import com.quaderio.ui.signup.docsuser.DocsFragment
import com.quaderio.ui.signup.finishsteps.FinishStepsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Registration from the login screen against the stand-in back end. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    /**
     * Assigned by signIn and read by photos to move the activity through pause, stop and resume.
     */
    private lateinit var controller: ActivityController<LoginActivity>
    private lateinit var activity: LoginActivity

    @Before
    fun reset() {
        // Both the Parse user and Driver's session are cleared, so every test starts signed out.
        ParseUser.logOut()
        Driver.clearSession()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * The visible step is the nav host's primary navigation fragment, not a fragment of the
     * activity's own manager.
     */
    private fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.navHostLogin)
        ?.childFragmentManager?.primaryNavigationFragment

    private inline fun <reified T : Fragment> on(): T {
        // Waits for both the type and the view: the fragment can be primary before its view
        // exists, and every helper calls requireView.
        waitUntil { current() is T && current()!!.view != null }
        return current() as T
    }

    private fun <V : View> Fragment.v(id: Int): V = requireView().findViewById(id)
    private fun Fragment.type(id: Int, text: String) = v<TextView>(id).setText(text)
    /**
     * Idling the main looper after each click lets posted work such as navigation or dialogs run
     * before the next step.
     */
    private fun Fragment.click(id: Int) {
        v<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }
    private fun Fragment.error(id: Int): String? = v<TextInputLayout>(id).error?.toString()
    private fun str(id: Int) = activity.getString(id)

    /** Sign-in with a phone (and the password of a passenger account), then the documents dialog. */
    private fun signIn(phone: String, password: String? = null): DataUserFragment {
        // Each call builds a new LoginActivity and replaces controller and activity, so a test
        // should call signIn only once.
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        activity = controller.get()
        val signIn = on<SignInFragment>()
        signIn.type(R.id.txtInputPhone, phone)
        signIn.click(R.id.signIn)
        // Only a passenger account gets a password; an unknown number goes straight from the phone
        // step to the documents dialog.
        if (password != null) {
            waitUntil { signIn.v<View>(R.id.containerPassword).visibility == View.VISIBLE }
            signIn.type(R.id.txtInputPassword, password)
            signIn.click(R.id.signIn)
        }
        // The documents dialog is told apart from other alert dialogs by its listDocsRequired
        // view.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<View>(R.id.listDocsRequired) != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        // The type argument of on comes from the return type, so this waits for DataUserFragment.
        return on()
    }

    private fun DataUserFragment.pick(id: Int, item: String) {
        val field = v<AutoCompleteTextView>(id)
        // State, city and gender lists load asynchronously, and the field is enabled only once its
        // data is in.
        waitUntil { field.adapter != null && field.isEnabled }
        // As the drop-down list does on a tap: the text, then the item click listener.
        val list = ListView(requireContext()).apply { adapter = field.adapter }
        // Passing false to setText keeps AutoCompleteTextView from filtering and opening its
        // drop-down.
        field.setText(item, false)
        // The listener is handed a list built on the field's own adapter, so reading the clicked
        // position gives the item. The position is the first one equal to the item, and first
        // throws if no item matches.
        field.onItemClickListener?.onItemClick(list, null, (0 until list.count).first { list.getItemAtPosition(it) == item }, 0)
        ShadowLooper.idleMainLooper()
    }

    private fun DataUserFragment.birthDate() {
        click(R.id.txtInputDt)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based in DatePickerDialog, so this is 5 March 1990.
        picker.updateDate(1990, 2, 5)
        picker.getButton(BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun DataUserFragment.submit(expectError: Int? = null, field: Int = 0) {
        click(R.id.btnContinue)
        // Without an expected error the click is all; with one, the helper waits until that layout
        // shows the message, so a wrong field or message fails as a timeout.
        if (expectError != null) waitUntil { error(field) == str(expectError) }
    }

    /** Takes and confirms the photo of each document the config lists. */
    private fun photos(): Int {
        // taken counts confirmed photos; shown holds the last document text, so a later step is
        // recognised only when that text changes.
        var taken = 0
        var shown = ""
        fun docText() = (current() as? DocsFragment)?.v<TextView>(R.id.docText)?.text?.toString() ?: ""
        while (true) {
            // Leaves the wait either on the finish step or on a new non-empty document text, so
            // the same document is never photographed twice.
            waitUntil { current() is FinishStepsFragment || docText().let { it.isNotEmpty() && it != shown } }
            // Reaching the finish step ends the loop and returns the number of documents
            // photographed.
            val docs = current() as? DocsFragment ?: return taken
            shown = docText()
            if (shown == str(R.string.fragment_docs_self_message)) {
                // back from the background on the selfie: the front lens again, and a tap switches
                controller.pause().stop().restart().resume()
                assertEquals("start: lens front, CenterCrop", camera().last { it.startsWith("start") })
                docs.click(R.id.switchCameraButton)
                assertEquals("switchTo: lens back", camera().last())
            }
            docs.click(R.id.cameraCaptureButton)
            val confirm = ShadowAlertDialog.getLatestAlertDialog()
            confirm.findViewById<View>(R.id.confirmButton).performClick()
            // The confirm dialog closing is what moves the flow on to the next document or to the
            // finish step.
            waitUntil { !confirm.isShowing }
            taken++
        }
    }

    private fun finish(referrer: String): FinishStepsFragment {
        val finish = on<FinishStepsFragment>()
        finish.type(R.id.txtInputReferrer, referrer)
        finish.click(R.id.btnFinish)
        return finish
    }

    /** The stand-in camera's log: its starts, stops and lenses. */
    private fun camera() = ShadowLog.getLogsForTag("Fotoapparat").map { it.msg }

    private fun FinishStepsFragment.message(): String {
        // Finishing uploads photos and writes rows, so it gets the longer wait.
        waitUntil(30) { v<View>(R.id.txtFinishMessage).visibility == View.VISIBLE }
        return v<TextView>(R.id.txtFinishMessage).text.toString()
    }

    @Test
    fun newPhoneRegistersAnInactiveDriverWithItsDocumentsAndReferrer() {
        // A value from 0 to 99,999,999 makes the phone and CPF unique per run: n = 1234567 gives
        // phone "11901234567" and CPF "55501234567".
        val n = System.nanoTime() % 100_000_000
        val phone = "119%08d".format(n)
        val cpf = "555%08d".format(n)
        val data = signIn(phone)
        // The phone carries over from sign-in formatted; "11901234567" becomes "(11)90123-4567".
        assertEquals("(${phone.take(2)})${phone.substring(2, 7)}-${phone.drop(7)}", data.v<TextView>(R.id.txtInputPhone).text.toString())

        data.type(R.id.txtInputRg, "1234567")
        data.type(R.id.txtInputCpf, "39053344705")
        data.birthDate()
        data.pick(R.id.txtInputState, "São Paulo")
        data.pick(R.id.txtInputCity, "Campinas")
        data.pick(R.id.txtInputGenders, "Feminino")
        data.v<android.widget.CheckBox>(R.id.checkBoxTerms).isChecked = true
        // Every field except the name is filled, so the name's error comes first.
        data.submit(R.string.fragment_data_user_invalid_name, R.id.txtLayoutName)
        data.type(R.id.txtInputName, "Ana Nova")
        // The CPF typed earlier is expected to be refused as already registered, so a fresh CPF is
        // entered next.
        data.submit(R.string.fragment_data_user_cpf_registered, R.id.txtLayoutCpf)
        data.type(R.id.txtInputCpf, cpf)
        data.submit()

        // Two camera steps, matching the configuration's two documents.
        assertEquals(2, photos())
        val finish = finish("ABC")
        // A three-character referrer is refused for its length before the valid one is entered.
        assertEquals(str(R.string.fragment_email_referrer_invalid_size_message), finish.error(R.id.txtLayoutReferrer))
        finish.type(R.id.txtInputReferrer, "INDICA123")
        finish.click(R.id.btnFinish)
        assertEquals(str(R.string.fragment_finish_steps_register_success_message), finish.message())
        assertEquals(activity.getString(R.string.fragment_finish_steps_contact_phone, "1140040000"), finish.v<TextView>(R.id.txtContactPhone).text.toString())

        // The row is private to its user: the app sees it only signed in as the new driver.
        assertNull(ParseUser.getCurrentUser())
        // Signed out, the new Taxista row cannot be found at all, which shows that its ACL denies
        // public read.
        assertEquals(0, ParseQuery.getQuery<ParseObject>("Taxista").whereEqualTo("telefone", phone).count())
        // Signing in with the CPF as password relies on registration setting the new user's
        // password to the CPF.
        ParseUser.logIn(phone, cpf)
        try {
            val row = ParseQuery.getQuery<ParseObject>("Taxista").whereEqualTo("telefone", phone).first
            assertFalse(row.getBoolean("ativo"))
            assertEquals("Ana Nova", row.getString("nome"))
            assertEquals("cidade0002", row.getParseObject("cidade")!!.objectId)
            assertEquals("Feminino", row.getString("genero"))
            assertEquals("INDICA123", row.getJSONObject("referrer")!!.getString("id"))
            assertTrue(row.acl.getReadAccess(ParseUser.getCurrentUser()))
            assertFalse(row.acl.publicReadAccess)
            // The selfie is stored in the row's "foto" file, while the other document gets its own
            // RequiredDocs row, so only "cnh" appears there.
            assertTrue(row.getParseFile("foto")!!.url.isNotEmpty())
            val docs = ParseQuery.getQuery<ParseObject>("RequiredDocs").whereEqualTo("taxista", row).find()
            assertEquals(listOf("cnh"), docs.map { it.getString("key") })
            assertTrue(docs[0].getParseFile("file")!!.url.isNotEmpty())
            // The rows are deleted while still signed in as their owner, before the user itself is
            // removed in finally.
            ParseObject.deleteAll(docs + row)
        } finally {
            ParseUser.getCurrentUser().delete()
            ParseUser.logOut()
        }
    }

    @Test
    fun dataStepShowsTheErrorOfEachFieldInTurn() {
        // Each submit fixes only the field whose error is awaited, which shows that the errors
        // come in form order.
        val data = signIn("119%08d".format(System.nanoTime() % 100_000_000))
        data.submit(R.string.fragment_data_user_invalid_name, R.id.txtLayoutName)
        data.type(R.id.txtInputName, "Ana Nova")
        data.submit(R.string.fragment_data_user_invalid_rg, R.id.txtLayoutRg)
        data.type(R.id.txtInputRg, "1234567")
        // A partial CPF is refused as invalid before any check for duplicates.
        data.type(R.id.txtInputCpf, "123.456")
        data.submit(R.string.fragment_data_user_invalid_cpf, R.id.txtLayoutCpf)
        data.type(R.id.txtInputCpf, "52998224725")
        data.submit(R.string.fragment_data_user_invalid_birth_date, R.id.txtLayoutDt)
        data.birthDate()
        data.submit(R.string.fragment_data_user_select_state, R.id.txtLayoutState)
        // Acre has no cities: the city field goes away with its message.
        data.pick(R.id.txtInputState, "Acre")
        // The no-cities message comes as a toast, and the city layout hides.
        waitUntil { ShadowToast.showedToast(str(R.string.fragment_data_user_no_cities_available_message)) }
        assertEquals(View.GONE, data.v<View>(R.id.txtLayoutCity).visibility)
        // Picking a state that has cities brings the city field back.
        data.pick(R.id.txtInputState, "Rio de Janeiro")
        assertEquals(View.VISIBLE, data.v<View>(R.id.txtLayoutCity).visibility)
        data.submit(R.string.select_city, R.id.txtLayoutCity)
        data.pick(R.id.txtInputCity, "Niterói")
        data.submit(R.string.fragment_data_user_select_gender, R.id.txtLayoutGenders)
        data.pick(R.id.txtInputGenders, "Outro")
        data.submit()
        // Every field is valid here and only the terms box is unchecked: the toast appears and the
        // flow stays on the data step.
        assertTrue(ShadowToast.showedToast(str(R.string.fragment_data_user_accept_terms_message)))
        assertTrue(current() is DataUserFragment)
        // The terms text opens the config's terms link.
        data.click(R.id.txtTerms)
        // peekNextStartedActivity leaves the intent in place while polling for the browser intent.
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.dataString == "http://127.0.0.1:1337/termos" }
    }

    @Test
    fun passengerAccountRegistersAndLinksItsClienteRow() {
        val data = signIn("11988880001", "senha123")
        // A passenger's name, phone, CPF, state and city come from the Cliente row, so those
        // fields are hidden.
        for (id in listOf(R.id.txtLayoutName, R.id.txtLayoutPhone, R.id.txtLayoutCpf, R.id.txtLayoutState, R.id.txtLayoutCity))
            assertEquals(View.GONE, data.v<View>(id).visibility)
        try {
            data.type(R.id.txtInputRg, "7654321")
            data.birthDate()
            data.pick(R.id.txtInputGenders, "Feminino")
            data.v<android.widget.CheckBox>(R.id.checkBoxTerms).isChecked = true
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // Camera access is denied when the documents step opens, so the fragment asks for it.
            app.denyPermissions(Manifest.permission.CAMERA)
            data.submit()
            // camera allowed in the permission dialog: the answer and the resume after it leave one camera running
            val docs = on<DocsFragment>()
            app.grantPermissions(Manifest.permission.CAMERA)
            controller.pause()
            // Simulates answering the permission dialog while paused: request code 10 and result
            // 0, which is PackageManager.PERMISSION_GRANTED.
            docs.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
            controller.resume()
            // Starts minus stops equal to one means the permission answer and the following resume
            // did not leave two cameras running.
            assertEquals(1, camera().count { it.startsWith("start") } - camera().count { it == "stop" })
            assertEquals(2, photos())
            // An empty referrer is accepted.
            assertEquals(str(R.string.fragment_finish_steps_register_success_message), finish("").message())

            // The login name differs from the phone used to sign in, and the new Taxista row is
            // found through its "user" pointer.
            ParseUser.logIn("cliente00001", "senha123")
            val row = ParseQuery.getQuery<ParseObject>("Taxista").whereEqualTo("user", ParseUser.getCurrentUser()).first
            assertEquals("Maria Passageira", row.getString("nome"))
            assertEquals("52998224725", row.getString("cpf"))
            assertFalse(row.getBoolean("ativo"))
            // The Cliente row is linked to the new Taxista row through its objectId.
            assertEquals(row.objectId, ParseQuery.getQuery<ParseObject>("Cliente").get("cliente0001").getString("taxistaId"))
        } finally {
            // Signing in again when needed lets cleanup run even if the test failed before its own
            // login.
            if (ParseUser.getCurrentUser() == null) ParseUser.logIn("cliente00001", "senha123")
            val rows = ParseQuery.getQuery<ParseObject>("Taxista").whereEqualTo("user", ParseUser.getCurrentUser()).find()
            ParseObject.deleteAll(ParseQuery.getQuery<ParseObject>("RequiredDocs").whereContainedIn("taxista", rows).find() + rows)
            // Removing the link restores the seeded Cliente row, so the test can run again.
            ParseQuery.getQuery<ParseObject>("Cliente").get("cliente0001").apply { remove("taxistaId") }.save()
            ParseUser.logOut()
        }
    }
}
