// Stands in for Fotoapparat (io.fotoapparat), the camera library, which no registry here serves;
// a camera is a device, so the stand-in "camera" hands back a plain bitmap.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.Selector
import io.fotoapparat.view.CameraView

class Fotoapparat(
    private val context: Context,
    private val view: CameraView,
    private var lensPosition: Selector,
    private val scaleType: ScaleType,
    private var cameraConfiguration: CameraConfiguration,
    private val cameraErrorCallback: (Exception) -> Unit,
    private val logger: Logger
) {

    /**
     * start and stop only log here; Fotoapparat opens and releases the camera and reports failures
     * through cameraErrorCallback, which nothing calls here.
     */
    fun start() {
        logger.log("start: lens ${lensPosition.name}, $scaleType")
    }

    fun stop() {
        logger.log("stop")
    }

    fun switchTo(lensPosition: Selector, cameraConfiguration: CameraConfiguration) {
        this.lensPosition = lensPosition
        this.cameraConfiguration = cameraConfiguration
        logger.log("switchTo: lens ${lensPosition.name}")
    }

    /** A plain grey picture the size of the camera view (640x480 while it has no size). */
    fun takePicture(): PhotoResult {
        val width = if (view.width > 0) view.width else 640
        val height = if (view.height > 0) view.height else 480
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        logger.log("takePicture: ${width}x$height")
        return PhotoResult(bitmap)
    }
}
