// Stands in for Fotoapparat (io.fotoapparat), the camera library, which no registry here serves;
// a camera is a device, so the stand-in "camera" hands back a plain bitmap.
// A selector picks one of the settings a camera offers; the stand-in camera has no settings to
// offer, so a selector is just the name of its choice.
package io.fotoapparat.selector

class Selector(val name: String)

/**
 * Always the first given, unlike Fotoapparat, which takes the first the camera supports.
 */
fun firstAvailable(vararg selectors: Selector): Selector = selectors.first()

fun back() = Selector("back")

fun front() = Selector("front")

fun continuousFocusPicture() = Selector("continuousFocusPicture")

fun autoFocus() = Selector("autoFocus")

fun fixed() = Selector("fixed")

fun manualJpegQuality(quality: Int) = Selector("jpegQuality $quality")

fun highestFps() = Selector("highestFps")

fun highestSensorSensitivity() = Selector("highestSensorSensitivity")

fun highestResolution() = Selector("highestResolution")
