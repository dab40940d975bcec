// Stands in for Fotoapparat (io.fotoapparat), the camera library, which no registry here serves;
// a camera is a device, so the stand-in "camera" hands back a plain bitmap.
package io.fotoapparat.configuration

import io.fotoapparat.selector.Selector

/**
 * Every field must be given here; Fotoapparat's has defaults.
 */
data class CameraConfiguration(
    val focusMode: Selector,
    val jpegQuality: Selector,
    val previewFpsRange: Selector,
    val sensorSensitivity: Selector,
    val pictureResolution: Selector,
    val previewResolution: Selector
)
