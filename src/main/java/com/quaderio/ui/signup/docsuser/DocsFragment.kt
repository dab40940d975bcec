/*
 * Runs one step of a registration flow in which the user photographs documents one after another,
 * either with an in-screen camera or by picking an image from the gallery. DocsPresenter does the
 * sequencing: the fragment passes it the arguments and starts it, and the presenter calls back
 * showDocument for each document code, as well as showError and updateTabIndicators. The camera is
 * built by onResume once the CAMERA permission is held, by a granted permission answer, or by the
 * first showDocument, and onStop stops it. cameraStarted and cameraBackSide carry the camera's
 * state between those calls. Every image, captured or picked, goes through a confirmation dialog,
 * is recompressed to JPEG and handed to the presenter together with the dialog.
 */
package com.quaderio.ui.signup.docsuser

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG
import android.widget.Toast.LENGTH_SHORT

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.mobapps.driver.gocar.R
import com.quaderio.ui.registration.RegistrationFragment
import com.quaderio.utils.gone
import com.quaderio.utils.setVisible

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.highestSensorSensitivity
import io.fotoapparat.selector.manualJpegQuality
import io.fotoapparat.view.CameraView

import java.io.ByteArrayOutputStream
import java.io.IOException

class DocsFragment : RegistrationFragment(), DocsView {

    companion object {
        /**
         * Distinct request codes let onRequestPermissionsResult and onActivityResult tell the
         * permission answer and the gallery result apart.
         */
        private const val PERMISSIONS_REQUEST_CODE = 10
        private const val IMAGE_GALLERY = 30
        /**
         * JPEG quality on the 0–100 scale used for the sent bytes, far below the 90 the camera
         * captures at, so a confirmed photo is recompressed smaller before upload.
         */
        private const val COMPRESS_QUALITY = 20

        private val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)

        /**
         * True only when every entry of PERMISSIONS_REQUIRED is granted; with the single CAMERA
         * entry this is that one check.
         */
        fun hasCameraPermission(context: Context) =
            PERMISSIONS_REQUIRED.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
    }

    private lateinit var docCurrent: String
    /**
     * Records which lens is open so the switch button knows where to go and setupCamera reopens
     * the same lens after a stop; onStop does not reset it.
     */
    private var cameraBackSide: Boolean = true
    /**
     * Set when setupCamera starts the camera and cleared in onStop, so a second setupCamera before
     * the next stop closes the running camera first.
     */
    private var cameraStarted = false
    /**
     * Built with the fragment itself as the view, so the presenter can call the DocsView methods
     * below.
     */
    private var presenter: DocsPresenter = DocsPresenter(this)
    private lateinit var camera: Fotoapparat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_docs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // isClient stays null when there are no arguments, while the other two fall back to false;
        // a key missing from present arguments reads as false for all three.
        presenter.setup(
            arguments?.getBoolean("isClient"),
            arguments?.getBoolean("isBike") ?: false,
            arguments?.getBoolean("retryTakePhotos") ?: false
        )
        presenter.start()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A non-null bundle means the fragment is being recreated, so the presenter restores its
        // own state as well.
        if (savedInstanceState != null) presenter.restoreState()
    }

    override fun updateTabIndicators(isClient: Boolean) {
        view?.findViewById<ImageView>(R.id.tabIndicator1)?.setVisible()
        view?.findViewById<ImageView>(R.id.tabIndicator1)
            ?.setImageResource(R.drawable.tab_indicator_selected)

        view?.findViewById<ImageView>(R.id.tabIndicator3)?.setVisible()
        view?.findViewById<ImageView>(R.id.tabIndicator3)
            ?.setImageResource(R.drawable.tab_indicator_selected)

        // Indicators 1 and 3 are always marked selected; indicator 2 only when isClient is false.
        if (!isClient) {
            view?.findViewById<ImageView>(R.id.tabIndicator2)?.setVisible()
            view?.findViewById<ImageView>(R.id.tabIndicator2)
                ?.setImageResource(R.drawable.tab_indicator_selected)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == IMAGE_GALLERY -> {
                when {
                    resultCode == RESULT_OK -> {
                        if (data != null) {
                            try {
                                // Decodes the picked content URI into a full bitmap; on an
                                // IOException the stack trace is printed and no confirmation
                                // dialog appears.
                                val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, data.data)
                                showPhotoConfirmation(bitmap)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    resultCode == RESULT_CANCELED -> {
                        context?.let { Toast.makeText(it,"Canceled",LENGTH_SHORT).show() }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The presenter is released only when the inherited saveInLocal flag is set.
        if (saveInLocal) presenter.release()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // The camera is never built while permission is missing, hence the initialization check;
        // clearing cameraStarted tells the next setupCamera there is nothing to stop.
        if (::camera.isInitialized) camera.stop()
        cameraStarted = false
    }

    private fun setupCamera() {
        // A camera started since the last stop (by the permission answer or the first document)
        // is stopped before its replacement, which opens on the lens the flag records.
        if (cameraStarted) camera.stop()
        // A new Fotoapparat instance is built on every call, and camera errors reach only the
        // empty callback.
        context?.let {
            val cameraView = requireView().findViewById<CameraView>(R.id.cameraView)

            val scaleType = ScaleType.CenterCrop
            val lensPosition = if (cameraBackSide) back() else front()
            val configuration = cameraConfiguration
            val logger = loggers(logcat())

            camera = Fotoapparat(
                context = it,
                view = cameraView,
                lensPosition = lensPosition,
                scaleType = scaleType,

                cameraConfiguration = configuration,
                cameraErrorCallback = { },
                logger = logger
            )
        }
        view?.findViewById<ProgressBar>(R.id.progressBar)?.gone()
        setupClickListeners()
        camera.start()
        cameraStarted = true
    }

    private fun setupClickListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.cameraCaptureButton).setOnClickListener {
            // The button stays disabled and the progress bar visible until the bitmap arrives, so
            // a second tap cannot start another capture meanwhile.
            view?.findViewById<AppCompatImageView>(R.id.cameraCaptureButton)?.isEnabled = false
            view?.findViewById<ProgressBar>(R.id.progressBar)?.setVisible()
            camera.takePicture().toBitmap().whenAvailable { bitmapPhoto ->
                bitmapPhoto?.let {
                    // If rotation fails the bitmap is null, showPhotoConfirmation does nothing,
                    // and only the button is re-enabled here.
                    showPhotoConfirmation(rotateBitmap(it)?.bitmap)
                    requireView().findViewById<AppCompatImageView>(R.id.cameraCaptureButton).isEnabled = true
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.galleryButton).setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_GALLERY)
        }

        requireView().findViewById<ImageView>(R.id.switchCameraButton).setOnClickListener {
            // The flag is flipped after the switch, so afterwards it names the lens now open.
            if (cameraBackSide) camera.switchTo(front(), cameraConfiguration)
            else camera.switchTo(back(), cameraConfiguration)
            cameraBackSide = !cameraBackSide
        }

        requireView().findViewById<ImageButton>(R.id.cancelButton).setOnClickListener {
            super.showCancelDialog(presenter)
        }
    }

    /**
     * Focus takes the first mode the device offers among continuous picture focus, auto focus and
     * fixed focus; captures are JPEG at quality 90 at the highest picture and preview resolutions.
     */
    private val cameraConfiguration = CameraConfiguration(
        focusMode = firstAvailable(continuousFocusPicture(), autoFocus(), fixed()),
        jpegQuality = manualJpegQuality(90),
        previewFpsRange = highestFps(),
        sensorSensitivity = highestSensorSensitivity(),
        pictureResolution = highestResolution(),
        previewResolution = highestResolution()
    )

    private fun showPhotoConfirmation(bitmap: Bitmap?) {
        val context = context
        if (context != null && bitmap != null) {
            val view = layoutInflater.inflate(R.layout.dialog_photo_confirmation, null)
            Glide.with(context).asBitmap().load(bitmap).into(view.findViewById<ImageView>(R.id.photoImage))
            val dialog = AlertDialog.Builder(context).setView(view).create()
            // Back presses and outside touches cannot close the dialog, so the user must choose
            // retake or confirm.
            dialog.setCancelable(false)
            dialog.show()
            view.findViewById<ImageView>(R.id.retakeButton).setOnClickListener {
                dialog.dismiss()
            }
            view.findViewById<ImageView>(R.id.confirmButton).setOnClickListener {
                // Disabling the confirm button stops repeated taps from compressing and sending
                // the same photo twice.
                it.isEnabled = false
                val byteArray = bitmap.compressToJpeg()
                // A failed compression shows the next-photo error and closes the dialog; otherwise
                // the bytes and the still-open dialog go to the presenter.
                if (byteArray == null) {
                    showError(R.string.err_take_next_photo)
                    dialog.dismiss()
                } else presenter.sendPhotoData(byteArray, dialog)
            }
        }
    }

    private fun Bitmap.compressToJpeg(): ByteArray? {
        try {
            val stream = ByteArrayOutputStream()
            // Writes the bitmap into memory as JPEG at COMPRESS_QUALITY (20); any exception yields
            // null, which the confirm listener turns into an error.
            compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, stream)
            val byteArray = stream.toByteArray()
            stream.close()
            return byteArray
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Applies the photo's rotation to the bitmap itself, so the result has no rotation left
    private fun rotateBitmap(photo: BitmapPhoto): BitmapPhoto? {
        try {
            val matrix = Matrix()
            // Rotates by the negative of the reported angle, so a photo reported at 90 degrees is
            // turned by -90; the filtered createBitmap copy then has its width and height swapped.
            matrix.postRotate(-photo.rotationDegrees.toFloat())
            val rotated = Bitmap.createBitmap(photo.bitmap, 0, 0, photo.bitmap.width, photo.bitmap.height, matrix, true)
            return BitmapPhoto(rotated, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun showDocument(documentCode: String) {
        // A new document resets the capture state the previous one left: button enabled, progress
        // bar hidden.
        view?.findViewById<AppCompatImageView>(R.id.cameraCaptureButton)?.isEnabled = true
        view?.findViewById<ProgressBar>(R.id.progressBar)?.gone()
        docCurrent = documentCode
        // Builds the camera if onResume has not, so the switchTo calls below have an instance to
        // use.
        if (!::camera.isInitialized) setupCamera()
        // Each document starts on the back lens; only the FOTO code turns to the front lens below.
        camera.switchTo(back(), cameraConfiguration)
        cameraBackSide = true
        view?.findViewById<TextView>(R.id.docText)?.also {
            // Known codes pick a localized instruction, and any other code is shown as its raw
            // text.
            when(documentCode) {
                "ALVARA" -> it.text = getString(R.string.fragment_docs_alvara_message)
                "ANTECEDENTES" -> it.text = getString(R.string.fragment_docs_criminal_message)
                "CNH" -> it.text = getString(R.string.fragment_docs_cnh_message)
                "DOCUMENTO" -> it.text = getString(R.string.fragment_docs_safe_message)
                "FOTO" -> {
                    it.text = getString(R.string.fragment_docs_self_message)
                    camera.switchTo(front(), cameraConfiguration)
                    cameraBackSide = false
                }
                "RESIDENCIA" -> it.text = getString(R.string.fragment_docs_residence_message)
                else -> it.text = documentCode
            }
        }
        // The dialog title is dialog_photo_title formatted with the text just set, so it names the
        // current document; OK only closes it.
        AlertDialog.Builder(requireContext()).setTitle(getString( R.string.dialog_photo_title, requireView().findViewById<TextView>(R.id.docText).text))
            .setPositiveButton(R.string.ok, null)
            .create()
            .also { it.show()
            }
    }

    override fun showError(errorCode: Int) {
        // errorCode is a string resource id, resolved here before it is shown.
        context?.let { Toast.makeText(it, getString(errorCode), LENGTH_LONG).show() }
    }

    override fun onResume() {
        super.onResume()

        when {
            // Runs on every resume: with permission the camera is rebuilt, because onStop stopped
            // the previous one; without it the system permission prompt is shown.
            hasCameraPermission(requireContext()) -> setupCamera()
            else -> requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_CODE) when {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED -> {
                setupCamera()
            }
            else -> {
                context?.let { Toast.makeText(it, "Permissão necessária para prosseguir.", LENGTH_LONG).show() }
                when {
                    // While the system still allows a rationale, the request is made again at
                    // once; otherwise the step ends through finishStep with the presenter.
                    shouldShowRequestPermissionRationale(PERMISSIONS_REQUIRED[0]) -> {
                        requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
                    }
                    else -> finishStep(presenter)
                }
            }
        }
    }
}
