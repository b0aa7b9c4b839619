/*
 * Gson body for redeeming a parking coupon; hour defaults to 0.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.MiraApplication

class RedeemParkingCouponRequest {

    @SerializedName("pc_id")
    var couponID: String? = null

    @SerializedName("epan_no")
    var epanNo: String? = null

    var hour: Int? = 0

    /**
     * Read from MiraApplication.currentLanguage when the object is constructed, not when it is
     * serialized.
     */
    var lang: String? = MiraApplication.currentLanguage

}
