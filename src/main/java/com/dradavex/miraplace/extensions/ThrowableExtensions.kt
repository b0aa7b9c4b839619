/*
 * MAX_LOG_SIZE sets longLogDebug's chunk length; logDebug receives exceptions caught by other
 * helpers.
 */
package com.dradavex.miraplace.extensions

const val MAX_LOG_SIZE = 4000

fun Throwable.logDebug() {
}
