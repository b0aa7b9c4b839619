/*
 * Wraps one nullable integer result, which defaults to null.
 */
package com.dradavex.miraplace.model

data class SmartParkExtendStatusResponse(
    var result: Int? = null
)
