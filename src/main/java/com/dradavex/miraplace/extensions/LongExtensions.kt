/*
 * Keeps the trailing digits as an Int: 123456L.lastDigits(3) gives 456.
 */
package com.dradavex.miraplace.extensions

fun Long.lastDigits(numberOfDigits: Int) = try {
    val number = toString()
    if (number.length > numberOfDigits) number.substring(number.length - numberOfDigits).toInt()
    else toInt()
} catch (exception: Exception) {
    toInt()
}
