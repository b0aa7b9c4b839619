/*
 * Maps the server's JSON about VIP parking onto Kotlin fields through Gson's SerializedName keys;
 * every field is nullable, so any absent key simply stays null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class VIPParkingInfoResponse(
        @SerializedName("result")
        var result: Boolean?,
        @SerializedName("free_parking_minute")
        var freeParkingMins: Int?,
        @SerializedName("vip_parking_promotion")
        var promotion: String?,
        @SerializedName("vip_parking_banner_promotion")
        var promotionShort: String?,
        @SerializedName("vip_parking_available")
        var availableMessage: String?,
        @SerializedName("redeem_button")
        var redeemBtn: String?,
        @SerializedName("confirm_redeem_with_day_park")
        var confirmRedeemMsgWithDayPark: String?,
        @SerializedName("confirm_redeem")
        var confirmRedeemMsg: String?
)

{
        /**
         * Replaces each "%name" in the available message, ignoring case, so "Hi %NAME" with a null
         * name gives "Hi "; a null message returns null.
         */
        fun getAvailableWithName(name: String?) = availableMessage?.replace("%name", name.orEmpty(), true)
}
