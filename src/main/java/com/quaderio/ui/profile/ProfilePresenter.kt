/*
 * Loads the driver's profile from Parse and shows it, asks for a missing vehicle color or gender,
 * saves the answers, and logs out. loadDriverInfo fetches the driver with its vehicle and service
 * and counts finished rides on the IO dispatcher, then fills the view on the main thread.
 * saveMissingInformation writes the answers and reruns loadDriverInfo so the view and dialog
 * reflect them. It edits the vehicle set by the last load, so a save made before any successful
 * load leaves the color untouched.
 */
package com.quaderio.ui.profile

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.quaderio.core.Driver
import com.quaderio.core.base.BasePresenter
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.ui.vehicle.Vehicle
import com.quaderio.utils.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the driver's Taxista row (nome, email, telefone, foto: File, numero_alvara, genero,
 * avaliacao: Number, servico -> Servico.nome, veiculo -> Veiculo) and counts its finished rides.
 */
class ProfilePresenter(private val view: ProfileView) : BasePresenter() {

    /**
     * Set as text during each load and kept afterwards; null until the first count completes.
     */
    var finishedRides: String? = null
    var ratingAverage: String? = null

    private var vehicle: Vehicle? = null

    fun loadDriverInfo() {
        launch {
            try {
                val driver = withContext(Dispatchers.IO) {
                    val driver = Driver.getParseObject().fetch<ParseObject>()
                    // The pointers are fetched so that later reads of the vehicle and service
                    // fields find data rather than empty pointers.
                    driver.getParseObject("veiculo")?.fetchIfNeeded<ParseObject>()
                    driver.getParseObject("servico")?.fetchIfNeeded<ParseObject>()
                    // A ride counts when its status is either Completed or Rated, and the count
                    // becomes text, e.g. 12 becomes "12".
                    finishedRides = ParseQuery.getQuery<ParseObject>("Corrida")
                            .whereEqualTo("taxista", driver)
                            .whereContainedIn("status", listOf(ParseRide.Status.Completed().parseObject, ParseRide.Status.Rated().parseObject))
                            .count().toString()
                    // A missing rating becomes "0", and a stored 4.5 becomes "4.5".
                    ratingAverage = (driver.getNumber("avaliacao") ?: 0).toString()
                    driver
                }
                vehicle = driver.getParseObject("veiculo")?.let { Vehicle(it) }
                // Missing values become empty strings, and the missing-info check below looks for
                // these.
                val color = vehicle?.color ?: ""
                val gender = driver.getString("genero") ?: ""
                runOnMainThread {
                    view.showDriverInfo(driver.objectId, driver.getString("nome"), driver.getParseFile("foto")?.url,
                            driver.getString("email") ?: ParseUser.getCurrentUser()?.email, driver.getString("telefone"),
                            driver.getString("numero_alvara"), vehicle?.licensePlate, vehicle?.model, vehicle?.year,
                            finishedRides ?: "0", ratingAverage ?: "0", color, driver.getParseObject("servico")?.getString("nome"), gender)
                    // Color counts as missing only when a vehicle exists. For example, with no
                    // vehicle and an empty gender, the dialog asks for gender alone.
                    val isColorMissing = vehicle != null && color.isEmpty()
                    if (isColorMissing || gender.isEmpty()) view.showMissingInfoDialog(isColorMissing, gender.isEmpty())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showLoadInfoError() }
            }
        }
    }

    /**
     * A hidden section of the dialog sends the text "null": that field is left as it is.
     */
    fun saveMissingInformation(color: String, gender: String) {
        launch {
            try {
                withContext(Dispatchers.IO) {
                    // The vehicle is saved only when a load has set one; otherwise the color is
                    // ignored.
                    if (color != "null") vehicle?.let { it.color = color; it.parseObject.save() }
                    if (gender != "null") Driver.getParseObject().apply { put("genero", gender) }.save()
                }
                // The reload shows the saved values and opens the dialog again if a field is still
                // empty.
                loadDriverInfo()
            } catch (e: Exception) {
                e.printStackTrace()
                // Save failures reuse the load error callback.
                runOnMainThread { view.showLoadInfoError() }
            }
        }
    }

    fun logout(appRoomDatabase: AppRoomDatabase) {
        launch {
            try {
                // Local tables are cleared before logging out. If clearing throws, logOut is never
                // reached and the view shows the logout error.
                withContext(Dispatchers.IO) { appRoomDatabase.clearAllTables() }
                Driver.logOut()
                runOnMainThread { view.navigateToSplash() }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showLogOutError() }
            }
        }
    }
}
