/*
 * Context helpers for locale wrapping, resource access, layout inflation, permission and
 * location-state checks, a location prompt dialog, and a foreground test. Dialog text comes from
 * Language through getLanguageString, keyed by string ids. The permission checks compare
 * ContextCompat results with PERMISSION_GRANTED and do not request anything.
 * showLocationServiceDialog is also the fallback that the activity location request uses.
 */
package com.dradavex.miraplace.extensions

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import com.dradavex.miraplace.Language
import java.util.Locale

fun Context.wrapInLocale(locale: Locale?): Context {
    val res = this.resources
    val config = res.configuration
    var refreshLocale = locale
    if (refreshLocale == null)
        // A null locale falls back to Traditional Chinese.
        refreshLocale = Locale.TRADITIONAL_CHINESE
    // This changes the process-wide default locale and mutates this context's configuration
    // object, not just the returned context.
    Locale.setDefault(refreshLocale)
    config.setLocale(refreshLocale)
    // Callers must use the returned context to see resources in the new locale.
    val newConfig = this.createConfigurationContext(config)
    return newConfig
}

@ColorInt
fun Context.getColorCompat(@ColorRes colorRes: Int) = ContextCompat.getColor(this, colorRes)

fun Context.getDrawableCompat(@DrawableRes drawableRes: Int) = ContextCompat.getDrawable(
        this,
        drawableRes
)

fun Context.inflate(@LayoutRes layoutRes: Int, container: ViewGroup, attachToRoot: Boolean = true): View{
    // With attachToRoot true, which is the default, LayoutInflater returns the container rather
    // than the inflated view.
    return LayoutInflater.from(this).inflate(layoutRes, container, attachToRoot)
}

/*
* Check Location Service is on or off
* */
fun Context.isLocationEnabled(): Boolean {
    val locationMode: Int
    try {
        // If the setting is missing, the catch treats location as off.
        locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)
    } catch (e: Settings.SettingNotFoundException) {
        e.printStackTrace()
        return false
    }
    return locationMode != Settings.Secure.LOCATION_MODE_OFF
}

fun Context.getScreenWidth(): Int {
    val window = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val displayMetrics = DisplayMetrics()
    window.defaultDisplay.getMetrics(displayMetrics)
    // The value is the default display's width in pixels.
    return displayMetrics.widthPixels
}

fun Context.isStorageGranted(): Boolean{
    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}

fun Context.isReadStorageGranted(): Boolean{
    return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}

fun Context.isCameraGranted(): Boolean{
    return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}

fun Context.isCoarseLocationGranted(): Boolean{
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

fun Context.isFineLocationGranted(): Boolean{
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

fun Context.isBluetoothGranted(): Boolean {
    // From Android 12, both scan and connect must be granted. Below that, the function returns
    // true without checking.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

fun Context.getLanguageString(resId: String, vararg args: Any): String {
    // When no args are given, the call uses the Language overload without formatting arguments.
    return if (args.isEmpty()) Language.getString(resId, this) else Language.getString(this, resId, *args)
}

fun Context.showLocationServiceDialog(
        positiveOnClickListener: DialogInterface.OnClickListener,
        negativeOnClickListener: DialogInterface.OnClickListener
) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(this.getLanguageString("turn_on_location_message"))
            .setPositiveButton(this.getLanguageString("ok"), positiveOnClickListener)
            .setNegativeButton(this.getLanguageString("cancel"), negativeOnClickListener)
            .setCancelable(false)
            .create()
            .show()
}

fun Context.isAppInForeground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningAppProcesses = activityManager.runningAppProcesses
    // A null or empty process list returns false.
    if (!runningAppProcesses.isNullOrEmpty()) {
        for (appProcess in runningAppProcesses) {
            // The function returns true when any listed process has foreground importance.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
    }
    return false
}
