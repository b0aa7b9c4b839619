/*
 * Gson request body for querying parking records by member, plate number, Octopus number and date
 * range; any field left unset is sent as an empty string.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class ParkingRecordRequest(
    @SerializedName("memberID")
    var memberID: String = "",
    @SerializedName("lpn")
    var carPlateNumber: String = "",
    @SerializedName("octopusNo")
    var octopusNumber: String = "",
    @SerializedName("fromDate")
    var fromDate: String = "",
    @SerializedName("toDate")
    var toDate: String = ""
)
