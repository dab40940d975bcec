package com.quaderio.core

import android.os.Handler

/**
 * Agenda o próximo tick de tracking com o handler.
 */
internal fun scheduleTrackingTick() {
    if (RideManager.trackingHandler == null) {
        RideManager.trackingHandler = Handler()
    }
    // The handler is reused. Each call posts one more tick 60 s later.
    RideManager.trackingHandler?.postDelayed(RideManager.trackingTick, 60000L)
}
