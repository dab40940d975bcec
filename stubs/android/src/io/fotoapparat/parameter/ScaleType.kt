// Stands in for Fotoapparat (io.fotoapparat), the camera library, which no registry here serves;
// a camera is a device, so the stand-in "camera" hands back a plain bitmap.
package io.fotoapparat.parameter

enum class ScaleType {
    CenterCrop,
    CenterInside
}
