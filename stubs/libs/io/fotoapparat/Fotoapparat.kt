// Stand-in for io.fotoapparat:fotoapparat (not served here). The camera is a device: this one
// "takes" a picture by writing a picture file, the file a test put in Fotoapparat.nextPicture, or
// else a plain grey JPEG.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.view.CameraView
import java.io.File

class Fotoapparat(
    private val context: Context,
    private val view: CameraView,
    private val scaleType: ScaleType = ScaleType.CenterCrop,
    private val lensPosition: Iterable<io.fotoapparat.selector.LensPosition>.() -> io.fotoapparat.selector.LensPosition? = io.fotoapparat.selector.back(),
    private val logger: Logger? = null,
    private val cameraErrorCallback: (Exception) -> Unit = {}
) {
    var started = false
        private set

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun takePicture(): PhotoResult = PhotoResult { file ->
        val source = nextPicture
        if (source != null) {
            source.copyTo(file, overwrite = true)
        } else {
            val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.GRAY)
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }

    companion object {
        /** The picture the next takePicture delivers (set by tests); null gives a plain grey picture. */
        @JvmStatic
        var nextPicture: File? = null
    }
}
