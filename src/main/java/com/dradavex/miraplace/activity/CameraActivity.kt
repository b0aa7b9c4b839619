/*
 * Captures one photo with the back camera through Fotoapparat and returns it to the calling
 * screen. The shutter saves the shot to photos/photo.jpg under the app's external files directory.
 * handleRotation then rewrites that file upright from its EXIF orientation, and a preview with
 * Retake and Use Photo options appears. The camera starts only when both camera and storage
 * permission are held, either in onResume or after either permission callback, and it stops in
 * onStop. While a shot is being saved, the progress bar's visibility acts as a busy flag.
 */
package com.dradavex.miraplace.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BaseActivity
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.isCameraGranted
import com.dradavex.miraplace.extensions.isStorageGranted
import io.fotoapparat.Fotoapparat
import io.fotoapparat.log.logcat
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CameraActivity : BaseActivity() {
    override val layoutRes = R.layout.activity_camera

    var fotoapparat: Fotoapparat? = null
    /**
     * Every capture goes to the same path, so each new shot overwrites the previous file.
     */
    var file: File? = null
    lateinit var pb: ProgressBar
    private var isReceipt = false

    private lateinit var ivShutter: ImageView
    private lateinit var ivPlaceholder: ImageView
    private lateinit var ivClose: ImageView
    private lateinit var vCamera: CameraView

    private lateinit var llPreview: LinearLayout
    private lateinit var imageView: ImageView
    private var cameraImageUri: Uri? = null
    private lateinit var tvUsePhoto: TextView
    private lateinit var tvRetake: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ivShutter = findViewById(R.id.iv_shutter)
        ivPlaceholder = findViewById(R.id.iv_placeholder)
        ivClose = findViewById(R.id.iv_close)
        vCamera = findViewById(R.id.camera_view)
        pb = findViewById(R.id.pb)
        llPreview = findViewById(R.id.ll_preview)
        imageView = findViewById(R.id.iv_preview)
        tvUsePhoto = findViewById(R.id.tv_usePhoto)
        tvRetake = findViewById(R.id.tv_retake)
        // Chooses receipt or slip placeholder artwork; a missing extra means slip.
        isReceipt = intent?.extras?.getBoolean("isReceipt") ?: false
        fotoapparat = Fotoapparat(
                context = this,
                view = vCamera,                   // view which will draw the camera preview
                scaleType = ScaleType.CenterCrop,   // (optional) we want the preview to fill the view
                lensPosition = back(),             // (optional) we want to use the back camera
                logger = logcat(),                   // (optional) enables logging
                cameraErrorCallback = { println("Recorder errors: $it") }   // (optional) log fatal errors
        )
    }

    override fun setTextLang() {
        tvRetake.text = getLanguageString("retake")
        tvUsePhoto.text = getLanguageString("use_photo")
        tvRetake.setOnClickListener {
            llPreview.visibility = View.GONE
            // Restarts the preview after a capture; the preview overlay is hidden first so the
            // live camera view shows again.
            fotoapparat?.start()
        }
        tvUsePhoto.setOnClickListener {
            file?.let {
                val intent = Intent()
                // The extra holds the File object itself, through the Serializable overload, not a
                // path string.
                intent.putExtra("filePath", it)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        ivClose.setOnClickListener {
            // Closing is ignored while a capture is still being saved.
            if (pb.visibility != View.VISIBLE) finish()
        }
        ivShutter.setOnClickListener {
            if (pb.visibility != View.VISIBLE) {
                pb.visibility = View.VISIBLE
                pb.animate()

                // The file is set before takePicture, because whenDone and the Use Photo listener
                // both read it afterwards.
                file = File(getExternalFilesDir("photos"), "photo.jpg")

                fotoapparat
                        ?.takePicture()
                        ?.saveToFile(file!!)
                        ?.whenDone(object : WhenDoneListener<Unit> {
                            override fun whenDone(result: Unit?) {
                                // The file is rewritten before it is decoded for the preview, so
                                // the preview and the returned file both show the corrected image.
                                handleRotation(file!!.path)
                                pb.visibility = View.GONE
                                showConfirmImage()
                            }
                        })
            }
        }
    }

    fun showConfirmImage() {
        file?.let {
            val myBitmap = BitmapFactory.decodeFile(it.absolutePath)
            llPreview.visibility = View.VISIBLE
            imageView.setImageBitmap(myBitmap)
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    private fun setPlaceholder() {
        val language = Language.getLanguage(context)
        // Language codes "tc" and "sc" get their own artwork, and any other language falls back to
        // English.
        if (isReceipt) {
            when (language) {
                "tc" -> ivPlaceholder.setImageResource(R.drawable.scan_receipt_tc)
                "sc" -> ivPlaceholder.setImageResource(R.drawable.scan_receipt_sc)
                else -> ivPlaceholder.setImageResource(R.drawable.scan_receipt_en)
            }
        } else {
            when (language) {
                "tc" -> ivPlaceholder.setImageResource(R.drawable.scan_slip_tc)
                "sc" -> ivPlaceholder.setImageResource(R.drawable.scan_slip_sc)
                else -> ivPlaceholder.setImageResource(R.drawable.scan_slip_en)
            }
        }

        ivPlaceholder.visibility = View.VISIBLE
        // Each call posts its own hide after 3000 ms, so overlapping calls can hide an overlay
        // that a later call has just shown.
        Handler().postDelayed({
            ivPlaceholder.visibility = View.GONE
        }, 3000)
    }

    override fun onResume() {
        super.onResume()

        if (isCameraGranted() && isStorageGranted()) {
            setPlaceholder()
            fotoapparat?.start()
        } else {
            if (!isCameraGranted()) askForCameraPermission()
            // Both permission requests can go out in the same pass when neither permission is
            // held.
            if (!isStorageGranted()) askForStoragePermission()
        }
    }

    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
    }

    override fun onCameraPermissionResult(granted: Boolean) {
        super.onCameraPermissionResult(granted)
        // Both permissions are checked again, because this callback only reports on the camera
        // permission.
        if (isCameraGranted() && isStorageGranted()) {
            setPlaceholder()
            fotoapparat?.start()
        }
    }

    override fun onStoragePermissionResult(granted: Boolean) {
        super.onStoragePermissionResult(granted)
        if (isCameraGranted() && isStorageGranted()) {
            setPlaceholder()
            fotoapparat?.start()
        }
    }

    fun handleRotation(imgPath: String) {
        try {
            val bitmap = BitmapFactory.decodeFile(imgPath) ?: return
            // Reading the EXIF tag can throw IOException, which the outer catch handles by leaving
            // the file as it is.
            val orientation: Int = ExifInterface(imgPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            // rotate() also flips both axes, which adds another 180 degrees
            val rotatedBitmap = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 270f, true, true)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180f, false, false)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 90f, true, true)
                else -> bitmap
            }

            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(imgPath)
                // The whole image is re-encoded at quality 100, even when no rotation was applied;
                // a failed write is only logged.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        } catch (e: IOException) {
            // Orientation could not be read; the image is left unchanged
        }
    }

    private fun rotate(source: android.graphics.Bitmap, degrees: Float, horizontal: Boolean, vertical: Boolean): android.graphics.Bitmap {
        val matrix = android.graphics.Matrix()
        matrix.postRotate(degrees)
        // preScale applies the flips before postRotate's rotation, and flipping both axes equals a
        // 180 degree turn.
        matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
        val bis = Bitmap.createScaledBitmap(source, source.width, source.height, true)
        return Bitmap.createBitmap(bis, 0, 0, bis.width, bis.height, matrix, true)
    }
}
