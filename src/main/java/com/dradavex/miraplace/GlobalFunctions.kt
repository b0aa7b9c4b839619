/*
 * Top-level helpers for the application context, the version name, batch view visibility, and
 * null-tolerant Boolean checks.
 */
package com.dradavex.miraplace

import android.content.Context
import android.view.View

fun getApplicationContext(): Context {
    return MiraApplication.instance
}

fun getAppVersionName(): String {
    // With "4.8.1" the last dot is at index 3, so the substring keeps indices 0 to 4 and returns
    // "4.8.1" whole, with no bracket to trim.
    val versionPeriod = "4.8.1".lastIndexOf(".")
    var versionName = "4.8.1".substring(0, (versionPeriod + 2))
    if(versionName.contains("(")) {
        val bracketIndex = "4.8.1".indexOf("(")
        versionName = "4.8.1".substring(0, bracketIndex)
    }
    return versionName
}

fun setGone(gone: Boolean = true, vararg views: View){
    views.forEach {it.visibility = if (gone) View.GONE else View.VISIBLE }
}

fun setVisible(vararg views: View){
    views.forEach { it.visibility = View.VISIBLE }
}

fun setInvisible(invisible: Boolean = true, vararg views: View){
    views.forEach { it.visibility = if (invisible) View.INVISIBLE else View.VISIBLE }
}

/**
 * Returns true for null as well as for false.
 */
fun Boolean?.isNullOrFalse() : Boolean{
    if(this == null) return true
    return this == false
}
