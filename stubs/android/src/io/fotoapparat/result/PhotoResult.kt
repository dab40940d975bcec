// Stands in for Fotoapparat (io.fotoapparat), the camera library, which no registry here serves;
// a camera is a device, so the stand-in "camera" hands back a plain bitmap.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

data class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

/** A picture taken. */
class PhotoResult(private val bitmap: Bitmap) {

    /**
     * Rotation is always 0 here; Fotoapparat reports the rotation the photo needs.
     */
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(BitmapPhoto(bitmap, 0))
}

/** A result handed to its callback on the main thread. */
class PendingResult<T>(private val value: T?) {

    fun whenAvailable(callback: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(value) }
    }
}
