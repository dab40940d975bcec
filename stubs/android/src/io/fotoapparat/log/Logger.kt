// Stands in for Fotoapparat (io.fotoapparat), the camera library, which no registry here serves;
// a camera is a device, so the stand-in "camera" hands back a plain bitmap.
package io.fotoapparat.log

import android.util.Log

interface Logger {
    fun log(message: String)
}

/** Writes to Android's log. */
fun logcat(): Logger = object : Logger {
    override fun log(message: String) {
        Log.d("Fotoapparat", message)
    }
}

/** Writes to each of [loggers]. */
fun loggers(vararg loggers: Logger): Logger = object : Logger {
    override fun log(message: String) {
        loggers.forEach { it.log(message) }
    }
}
