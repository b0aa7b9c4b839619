/*
 * Independent String and Char helpers for bounded substrings, chunked logging, list parsing,
 * number formatting, character and password checks, QR bitmaps, hashing and dialogs. They use
 * MAX_LOG_SIZE and logDebug from ThrowableExtensions and Context.getLanguageString.
 */
package com.dradavex.miraplace.extensions

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.Patterns
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.text.DecimalFormat
import java.util.EnumMap

/**
 * A null receiver or out-of-range indices give null instead of throwing, e.g.
 * "abc".subStringOrNull(1, 5) is null.
 */
fun String?.subStringOrNull(startIndex: Int, endIndex: Int? = null): String? {
    this ?: return null
    return try {
        if (endIndex == null) substring(startIndex) else substring(startIndex, endIndex)
    } catch (exception: Exception) {
        null
    }
}

@Suppress("NestedBlockDepth")
fun String.longLogDebug(TAG: String) {
    var i = 0
    while (i < length) {
        // Logs in MAX_LOG_SIZE slices: 9000 characters go out as 4000, 4000 and 1000. An empty
        // string logs nothing.
        if (i + MAX_LOG_SIZE < length) {
            Log.d(TAG, substring(i, i + MAX_LOG_SIZE))
        } else {
            Log.d(TAG, substring(i, length))
            break
        }
        i += MAX_LOG_SIZE
    }
}

fun String.commaSeparatedStringToArrayList(): ArrayList<String> {
    // Drops only trailing empty entries: "a,,b,," keeps [a, "", b]. An empty string gives an empty
    // list, because indexOfLast returns -1 and adding 1 gives 0.
    val lastEmptyStringIndex = split(",").indexOfLast { it.isNotEmpty() } + 1
    return ArrayList(split(",").take(lastEmptyStringIndex))
}

fun String.addThousandSeparator(): String {
    val decimalFormat = DecimalFormat("#,###,###")
    // toLong throws on non-integer input; "1234567" becomes "1,234,567" with the locale's grouping
    // sign.
    return decimalFormat.format(this.toLong())
}

/**
 * An empty string returns true, and CJK punctuation and full-width forms also count.
 */
fun String.isChinese(): Boolean = this.toCharArray().all { char -> char.isChinese() }

fun Char.isChinese(): Boolean {
    val ub = Character.UnicodeBlock.of(this)
    return (ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
            ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
            ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
            ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
            ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
            ub === Character.UnicodeBlock.GENERAL_PUNCTUATION)
}

fun String.matchEmailFormat(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Check if the given new password meets the requirement.
 */
fun String.validatePassword(count: Int): Boolean {
    // Letters and digits from any script count. The length check is just an early exit, because
    // the alphanumeric count can never exceed length.
    if (length < count) return false
    var alphanumericCount = 0
    toCharArray().forEach { char ->
        if (Character.isLetterOrDigit(char.lowercaseChar())) ++alphanumericCount
    }
    return (alphanumericCount >= count)
}

fun String.toQRCode(width: Int, height: Int): Bitmap? {
    val result: BitMatrix
    val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
    try {
        // A 1-module quiet zone and level Q error correction are used; any encoding exception
        // yields null.
        hints[EncodeHintType.MARGIN] = 1 /* default = 4 */
        hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.Q
        result = MultiFormatWriter().encode(
            this,
            BarcodeFormat.QR_CODE, width, height, hints
        )
    } catch (iae: Exception) {
        iae.logDebug()
        return null
    }

    val w = result.width
    val h = result.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        val offset = y * w

        for (x in 0 until w) {
            // Set modules become opaque black and the rest opaque white, stored row-major at y * w
            // + x.
            pixels[offset + x] = if (result.get(x, y)) 0xff000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    return bitmap
}

fun String?.isURL(): Boolean {
    if (this.isNullOrEmpty()) return false
    return startsWith("http://") || startsWith("https://")
}

fun String.hash(): Long {
    var h = 1125899906842597L
    // A 64-bit polynomial hash with multiplier 31; overflow wraps silently, and equal strings
    // always give equal values.
    forEach { h = (31 * h) + it.hashCode() }
    return h
}

/**
 * Convert a String to its AlertDialog return value.
 * @return Instance of the dialog with its [title] and the current String as its message.
 */
fun String.toAlertDialog(context: Context?, title: String? = null): AlertDialog? {
    // Without a context, null is returned. The dialog is built but not shown, and the positive
    // button has no listener, so it only dismisses.
    context ?: return null
    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    if (title != null) builder.setTitle(title)
    builder.setMessage(this)
        .setPositiveButton(context.getLanguageString("ok"), null)

    return builder.create()
}

/**
 * Split string by the given [length]
 */
fun String.splitBy(length: Int): List<String> {
    // length must be positive, because zero makes the capacity division throw. "abcde".splitBy(2)
    // gives [ab, cd, e].
    val result = ArrayList<String>((this.length + length - 1) / length)
    var i = 0
    while (i < this.length) {
        val nextIndex = i + length
        result.add(substring(i, minOf(this.length, nextIndex)))
        i = nextIndex
    }
    return result
}

fun CharSequence.isAlphabetsOrNumbersOnly(): Boolean {
    forEach {
        // Only ASCII letters and digits pass; an empty sequence returns true.
        if (!"qwertyuiopasdfghjklzxcvbnm1234567890".contains(it, ignoreCase = true)) return false
    }
    return true
}

fun String.trimDecimalPlaces(): String {
    // "12.500" becomes "12.5" and "3.000" becomes "3"; text without a dot, such as "100", keeps
    // its zeros.
    if (contains(".").not()) return this
    var trimmedString = this
    while (trimmedString.endsWith("0")) {
        trimmedString = trimmedString.removeSuffix("0")
    }
    if (trimmedString.endsWith(".")) {
        trimmedString = trimmedString.removeSuffix(".")
    }
    return trimmedString
}
