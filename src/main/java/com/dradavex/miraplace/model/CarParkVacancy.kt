/*
 * Models a car park vacancy reply parsed by Gson. The two availability flags are private strings
 * that callers read only as booleans, and the per-floor counts nest in CarParkFloorVacancy.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CarParkVacancy (
        @SerializedName("isNormalAvalable")
        private var isNormalAvalable: String? = "",
        @SerializedName("isVIPAvailable")
        private var isVIPAvailable: String? = "",
        @SerializedName("floor_available")
        var floorAvailable: CarParkFloorVacancy? = null,
        @SerializedName("availableVipSlot")
        var availableVipSlot: Int? = null,
        @SerializedName("vipSlotCharge")
        var vipSlotCharge: Double? = null
        ) {

    fun isHourlyVacancyAvailable(): Boolean {
        // The match is case-sensitive, so "Yes", null or "" all give false.
        return (isNormalAvalable == "yes")
    }

    fun isVIPVacancyAvailable(): Boolean {
        return (isVIPAvailable == "yes")
    }
}
