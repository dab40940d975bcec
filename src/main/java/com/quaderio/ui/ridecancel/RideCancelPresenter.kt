/*
 * Cancels the active ride in a coroutine started from BasePresenter and reports back to
 * RideCancelView, always switching to the main thread before touching the view.
 */
package com.quaderio.ui.ridecancel

import com.quaderio.core.base.BasePresenter
import com.quaderio.core.ConnectionManager
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.services.client.ServiceClientProvider
import com.quaderio.utils.runOnMainThread

import kotlinx.coroutines.launch

class RideCancelPresenter(private val view: RideCancelView): BasePresenter() {
    fun cancelRide(reason: String){

        launch {
            try {
                ConnectionManager.checkConnection()
                val serviceClient = ServiceClientProvider.getClient()
                serviceClient.sync()

                // An empty reason cannot be sent
                if(reason.isEmpty()){
                    runOnMainThread { view.showReasonRequired() }
                    return@launch
                }

                RideManager.cancelRide(reason).also { saveResult ->
                    runOnMainThread {
                        // A ride that is already cancelled counts as success, so the view closes
                        // in either case.
                        if(saveResult == ParseRide.SaveResult.SUCCESS || saveResult == ParseRide.SaveResult.ERROR_RIDE_CANCELED){
                            view.onRideCanceled()
                        } else {
                            view.showCancelError()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMainThread { view.showCancelError() }
            }
        }
    }
}
