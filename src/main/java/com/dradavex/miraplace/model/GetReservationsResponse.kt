/*
 * Reply that pairs reservation data with a server time string.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.extensions.toDateWithFormat

data class GetReservationsResponse(
    @SerializedName("reserve_data") var reserveData: ParkingReservation? = ParkingReservation(),
    @SerializedName("sysTime") var sysTime: String? = System.currentTimeMillis().toDateWithFormat(
        "yyyy-MM-dd HH:mm:ss"
    )
)
