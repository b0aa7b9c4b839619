/*
 * Holds one smart-park payment record read by Gson, with the JSON names car_plate, entry_time,
 * exit_time and total_discount_hour mapped onto properties. The status checks compare the
 * lowercased status against fixed words. The parking duration is derived from the two timestamps.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.extensions.toMs

data class GetSmartParkPaymentInfoContent(
    var status: String? = null,

    @SerializedName("car_plate")
    var carPlate: String? = null,
    //e.g. 2018-03-08 07:31:29
    @SerializedName("entry_time")
    var entryTime: String? = null,

    //e.g. 2018-03-08 07:31:29
    @SerializedName("exit_time")
    var exitTime: String? = null,
    var amount: Int? = 0,

    //Redeemed hours
    @SerializedName("total_discount_hour")
    var redeemedHours: Int? = 0

) {
    /**
     * A null status makes this check and the two below false, and "SUCCESS" counts the same as
     * "success".
     */
    val isSuccess: Boolean get() {
        return status?.toLowerCase() == "success"
    }

    fun isFail(): Boolean {
        return status?.toLowerCase() == "fail"
    }

    fun isPending(): Boolean {
        return status?.toLowerCase() == "pending"
    }

    val parkingDuration: Long? get() {
        try {
            val exitDate = exitTime
            val entryDate = entryTime
            if (exitDate != null && entryDate != null) {
                val exitTimeInMillis = exitDate.toMs("yyyy-MM-dd HH:mm:ss")
                val entryTimeInMillis = entryDate.toMs("yyyy-MM-dd HH:mm:ss")
                // Exit minus entry, so it is negative when exit comes before entry. Null is
                // returned when either time is missing or cannot be parsed.
                return exitTimeInMillis - entryTimeInMillis
            }


        } catch (e: java.lang.Exception) {
            // Times that cannot be parsed give no duration
        }

        return null
    }
}
