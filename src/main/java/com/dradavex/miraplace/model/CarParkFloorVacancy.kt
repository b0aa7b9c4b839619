/*
 * Carries per-floor vacancy counts that Gson parses from JSON using the @SerializedName keys; the
 * counts stay strings and are empty by default.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CarParkFloorVacancy (
        @SerializedName("L3AvailableNO")
        var l3AvailableNO: String? = "",
        @SerializedName("B2AvailableNO")
        var b2AvailableNO: String? = "",
        @SerializedName("B3AvailableNO")
        var b3AvailableNO: String? = ""
        )
