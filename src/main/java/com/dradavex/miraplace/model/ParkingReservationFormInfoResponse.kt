package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class ParkingReservationFormInfoResponse(

    @SerializedName("adminCharge")
    var adminCharge: Double? = 0.0,

    @SerializedName("hourlyRate")
    var hourlyRate: HourlyRate?,

    @SerializedName("specialNeeds")
    var specialNeeds: List<SpecialNeed>?

) {


    /**
     *  Basic Charge = Admin Charge + Current Hour Charge
     */
    fun getBasicCharge(): Double {
        var basicCharge = adminCharge ?: 0.0
        try {
            // A null hourlyRate throws here and the exception is swallowed, leaving only the admin
            // charge.
            basicCharge += hourlyRate!!.currentHour ?: 0.0
        } catch (e: Exception) {
        }
        return basicCharge
    }

    /**
     *  Maximum Charge = Basic charge + Special Needs charge
     */
    fun getMaximumCharge(): Double {
        try {
            var specialNeedCharge = 0.0
            specialNeeds?.let {
                for (specialNeed in it) {
                    // Gson may deliver null entries despite the declared element type
                    if (specialNeed != null) {
                        specialNeedCharge += specialNeed.charge ?: 0.0
                    }
                }
            }

            // For example, admin 10 plus current hour 20 plus needs charges of 5 and 8 gives 43.
            return getBasicCharge() + specialNeedCharge
        } catch (e: Exception) {
        }
        // A failure in the sum returns Double.MAX_VALUE rather than zero, so the maximum is not
        // understated.
        return Double.MAX_VALUE
    }

}
