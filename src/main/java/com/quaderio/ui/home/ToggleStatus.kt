package com.quaderio.ui.home

import com.quaderio.core.Driver
import com.quaderio.utils.runOnMainThread

/**
 * Ação em segundo plano que alterna o status do motorista. A view é atualizada assim que a
 * alteração é bem sucedida
 */
        class ToggleStatus(private val presenter: HomePresenter) {
    suspend fun execute() {
        try {
            val driver = Driver.load()
            driver.switchStatus()
            // The status shown is read back from the driver after the switch.
            runOnMainThread { presenter.getView().setAvailable(driver.getStatus() is Driver.Status.Available) }
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the view reloads its data instead of receiving a status.
            runOnMainThread { presenter.getView().reloadData() }
        }
    }
}
