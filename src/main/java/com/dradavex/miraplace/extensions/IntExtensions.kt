package com.dradavex.miraplace.extensions

import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Utility function for Int value manipulation
 * 1.dp() will convert the input Int value from DP to pixels,
 * 1.px() will convert the input Int value from pixels to DP
 */
fun Int.dp() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()

/**
 * Divides by density and rounds, e.g. at 480 dpi, 30.px() is 10; dp() truncates instead.
 */
fun Int.px(): Int = (this / (Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).roundToInt()
