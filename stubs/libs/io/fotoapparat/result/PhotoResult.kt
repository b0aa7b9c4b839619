// Stand-in for io.fotoapparat:fotoapparat (not served here): a taken picture, saved to a file; the
// listener hears of it on the main thread.
package io.fotoapparat.result

import android.os.Handler
import android.os.Looper
import java.io.File

interface WhenDoneListener<T> {
    fun whenDone(result: T?)
}

class PhotoResult(private val write: (File) -> Unit) {
    fun saveToFile(file: File): PendingResult<Unit> = PendingResult { write(file) }
}

class PendingResult<T>(private val work: () -> T) {
    fun whenDone(listener: WhenDoneListener<T>) {
        val result = work()
        Handler(Looper.getMainLooper()).post { listener.whenDone(result) }
    }
}
