/*
 * Holds a nullable String result, whereas the extend-status reply uses Int.
 */
package com.dradavex.miraplace.model

data class SmartParkStatusResponse(
    var result: String? = null
)
