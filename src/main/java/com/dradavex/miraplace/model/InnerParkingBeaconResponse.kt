/*
 * Carries backendBeacon as a list of string lists, and it may be null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class InnerParkingBeaconResponse(
    @SerializedName("backendBeacon")
    var backendBeacon: List<List<String>>? = null
)
