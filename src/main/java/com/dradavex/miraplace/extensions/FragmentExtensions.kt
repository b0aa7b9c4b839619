/*
 * Fragment-side wrappers for permission checks, resource lookups, language strings and local
 * broadcast registration. Most read the fragment's context first and return early, null or 0 when
 * it is detached, then hand off to the matching Context helper or broadcast manager.
 * checkPermissions is the exception: it uses context!! and throws when detached.
 */
package com.dradavex.miraplace.extensions

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dradavex.miraplace.MyLocalBroadcastManager

/**
 * Requests only when the permission is not yet granted. There is no return value, so the outcome
 * arrives later through the fragment's permission result callback with permissionCode.
 */
fun Fragment.checkPermission(permissionString: String, permissionCode: Int) {
    context ?: return
    if (ContextCompat.checkSelfPermission(context!!, permissionString) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(arrayOf(permissionString), permissionCode)
    }
}

/**
 * Returns true only if every permission is already granted; otherwise it requests the whole array,
 * including granted ones. An empty array returns true and requests nothing.
 */
fun Fragment.checkPermissions(permissionArray: Array<String>, permissionCode: Int): Boolean {
    var isAllGranted = true
    for (permissionString in permissionArray) {
        if (ContextCompat.checkSelfPermission(context!!, permissionString) != PackageManager.PERMISSION_GRANTED) isAllGranted = false
    }
    if (isAllGranted.not()) requestPermissions(permissionArray, permissionCode)
    return isAllGranted
}

/**
 * A detached fragment yields 0, which callers receive as a colour value.
 */
fun Fragment.getColorCompat(@ColorRes colorRes: Int) = context?.getColorCompat(colorRes) ?: 0

fun Fragment.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable? = context?.getDrawableCompat(drawableRes)

fun Fragment.getLanguageString(resId: String, vararg formatArgs: Any): String? {
    context ?: return null
    return context!!.getLanguageString(resId, *formatArgs)
}

fun Fragment.registerLocalBraodcast(receiver: BroadcastReceiver, intentAction: String) {
    context ?: return
    MyLocalBroadcastManager.getInstance(context!!).registerReceiver(receiver, IntentFilter(intentAction))
}

/**
 * This overload registers with LocalBroadcastManager, while the action overload and
 * unregisterLocalBroadcast use MyLocalBroadcastManager.
 */
fun Fragment.registerLocalBraodcast(receiver: BroadcastReceiver, intentFilter: IntentFilter) {
    context ?: return
    LocalBroadcastManager.getInstance(context!!).registerReceiver(receiver, intentFilter)
}

fun Fragment.unregisterLocalBroadcast(receiver: BroadcastReceiver) {
    context ?: return
    MyLocalBroadcastManager.getInstance(context!!).unregisterReceiver(receiver)
}
