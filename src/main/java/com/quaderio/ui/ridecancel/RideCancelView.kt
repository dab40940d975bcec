package com.quaderio.ui.ridecancel

interface RideCancelView {
    fun showReasonRequired()
    fun onRideCanceled()
    fun showCancelError()
}
