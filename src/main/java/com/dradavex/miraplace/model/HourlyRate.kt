/*
 * Holds the currentHour and nextHour rates read from JSON, and either may be null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class HourlyRate(
    @SerializedName("currentHour")
    var currentHour: Double?,
    @SerializedName("nextHour")
    var nextHour: Double?
)
