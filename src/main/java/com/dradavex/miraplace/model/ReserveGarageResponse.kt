/*
 * Gson response for a garage reservation; reserveData defaults to a default-constructed
 * ParkingReservation, and both time fields default to empty strings.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class ReserveGarageResponse(
    @SerializedName("reserve_data")
    var reserveData: ParkingReservation? = ParkingReservation(),

    @SerializedName("sysTime")
    var sysTime: String? = "",

    @SerializedName("reserveTimeOut")
    var reserveTimeOut: String? = ""
)
