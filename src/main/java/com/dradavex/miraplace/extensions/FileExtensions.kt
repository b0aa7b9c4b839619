/*
 * Copies a bundled asset into a file through a 2 KB buffer, creates a temp file in the app's
 * private files directory, and deletes a file with any exception passed to logDebug rather than
 * thrown.
 */
package com.dradavex.miraplace.extensions

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

fun Context.writeAssetToFile(assetFileName: String, fileToWrite: File) {
    val inputStream: InputStream = this.assets.open(assetFileName)
    val buffer = ByteArray(2048)
    var readCount: Int
    var outputStream: FileOutputStream? = null
    try {
        outputStream = FileOutputStream(fileToWrite)
        readCount = inputStream.read(buffer)
        // read returns -1 only at end of stream, so a 0-byte read keeps the loop going.
        while (readCount > -1) {
            outputStream.write(buffer, 0, readCount)
            readCount = inputStream.read(buffer)
        }
    } finally {
        // The nested finally closes the asset stream even when closing the output stream throws,
        // and also when the FileOutputStream constructor fails.
        try {
            outputStream?.close()
        } finally {
            inputStream.close()
        }
    }
}

fun Context.generateTempFile(filePrefix: String, fileSuffix: String): File {
    return File.createTempFile(filePrefix, fileSuffix, filesDir)
}

fun File.tryToDelete() {
    try {
        delete()
    } catch (exception: Exception) {
        exception.logDebug()
    }
}
