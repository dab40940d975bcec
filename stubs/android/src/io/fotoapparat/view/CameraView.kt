// Stands in for Fotoapparat (io.fotoapparat), the camera library, which no registry here serves;
// a camera is a device, so the stand-in "camera" hands back a plain bitmap.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Where the camera's preview would show; the stand-in shows none. */
class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
