package com.quaderio.ui.signup.datauser

import com.mobapps.driver.gocar.R
import com.quaderio.core.Driver
import com.quaderio.core.config.AppConfigHolder
import com.quaderio.ui.registration.SignUpPresenter
import com.quaderio.utils.runOnMainThread
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Data step of the registration. States (`Estado`: nome) and cities (`Cidade`: nome, estado) are
 * read from the back end; the data goes into the new `Taxista` row (nome, telefone, rg, cpf,
 * estado, cidade, data_nascimento, genero, user) and its user, saved by the finish step.
 * A signed-in passenger (a `Cliente` row of the current user) registers in client mode.
 */
class DataUserPresenter(view: DataUserView) : SignUpPresenter<DataUserView>(view) {

    private var states: List<ParseObject> = emptyList()
    private var cities: List<ParseObject> = emptyList()
    private var state: ParseObject? = null
    private var city: ParseObject? = null
    private var birthDate: Date? = null
    private var requestGender = false
    private var cliente: ParseObject? = null

    private val isClient get() = cliente != null

    fun start(phone: String?) {
        phone?.let { view.fillPhone(it) }
        launch {
            try {
                if (ParseUser.getCurrentUser() != null) {
                    cliente = ParseQuery.getQuery<ParseObject>("Cliente")
                        .whereEqualTo("user", ParseUser.getCurrentUser()).first
                    runOnMainThread { view.setClientMode(!cliente?.getString("cpf").isNullOrBlank()) }
                }
                states = ParseQuery.getQuery<ParseObject>("Estado").orderByAscending("nome").find()
                requestGender = AppConfigHolder.config().requestGender
                runOnMainThread {
                    view.showStates(states.map { it.getString("nome") ?: "" })
                    if (requestGender) view.showGenders(Driver.getGenders().toList())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread {
                    view.hideForm()
                    view.showErrorMessage(R.string.fragment_data_user_load_error)
                }
            }
        }
    }

    fun onStateSelected(name: String) {
        state = states.firstOrNull { it.getString("nome") == name }
        city = null
        launch {
            try {
                cities = ParseQuery.getQuery<ParseObject>("Cidade")
                    .whereEqualTo("estado", state).orderByAscending("nome").find()
                runOnMainThread {
                    if (cities.isEmpty()) view.onInputFocus(7, R.string.fragment_data_user_no_cities_available_message)
                    else view.showCities(cities.map { it.getString("nome") ?: "" })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showErrorMessage(R.string.fragment_data_user_load_error) }
            }
        }
    }

    fun onCitySelected(name: String) {
        city = cities.firstOrNull { it.getString("nome") == name }
    }

    fun onBirthDateSelected(date: Date) {
        birthDate = date
    }

    fun onTermsClicked() {
        launch {
            try {
                AppConfigHolder.config().linkTermosCondutor?.takeUnless { it.isBlank() }?.let {
                    runOnMainThread { view.openTerms(it) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun register(name: String, phone: String, rg: String, cpf: String, city: String, termsAccepted: Boolean, gender: String) {
        val phoneDigits = phone.filter { it.isDigit() }
        val cpfDigits = cpf.filter { it.isDigit() }
        // In client mode name, phone, state and city (and the CPF when known) come from the
        // passenger's Cliente row.
        val clientCpf = cliente?.getString("cpf")?.takeUnless { it.isBlank() }
        when {
            !isClient && name.isBlank() -> view.onInputFocus(1, R.string.fragment_data_user_invalid_name)
            !isClient && phoneDigits.length !in 10..11 -> view.onInputFocus(2, R.string.fragment_sign_in_invalid_phone)
            rg.isBlank() -> view.onInputFocus(3, R.string.fragment_data_user_invalid_rg)
            clientCpf == null && cpfDigits.length != 11 -> view.onInputFocus(4, R.string.fragment_data_user_invalid_cpf)
            birthDate == null -> view.onInputFocus(5, R.string.fragment_data_user_invalid_birth_date)
            !isClient && state == null -> view.onInputFocus(6, R.string.fragment_data_user_select_state)
            !isClient && (this.city == null || city.isBlank()) -> view.onInputFocus(7, R.string.select_city)
            requestGender && gender.isBlank() -> view.onInputFocus(8, R.string.fragment_data_user_select_gender)
            !termsAccepted -> view.showErrorMessage(R.string.fragment_data_user_accept_terms_message)
            else -> launch {
                try {
                    if (clientCpf == null && docExists(mapOf("cpf" to cpfDigits))) {
                        runOnMainThread { view.onInputFocus(4, R.string.fragment_data_user_cpf_registered) }
                    } else if (!isClient && docExists(mapOf("telefone" to phoneDigits))) {
                        runOnMainThread { view.onInputFocus(2, R.string.fragment_data_user_phone_registered) }
                    } else {
                        fillDriver(name, phoneDigits, rg, clientCpf ?: cpfDigits, gender)
                        runOnMainThread { view.navigateWithClient(isClient, R.id.action_fragment_data_user_to_fragment_docs) }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnMainThread { view.showErrorMessage(R.string.fragment_sign_in_error_message) }
                }
            }
        }
    }

    private fun fillDriver(name: String, phone: String, rg: String, cpf: String, gender: String) {
        val user = ParseUser.getCurrentUser() ?: Driver.getParseUser()!!.apply {
            // The new account signs in with its phone; its first password is the CPF.
            username = phone
            setPassword(cpf)
            put("phone", phone)
        }
        Driver.getParseObject().apply {
            put("nome", cliente?.getString("nome") ?: name)
            put("telefone", cliente?.getString("telefone") ?: phone)
            put("rg", rg)
            put("cpf", cpf)
            put("data_nascimento", birthDate!!)
            state?.let { put("estado", it) }
            this@DataUserPresenter.city?.let { put("cidade", it) }
            if (gender.isNotBlank()) put("genero", gender)
            put("user", user)
        }
    }
}
