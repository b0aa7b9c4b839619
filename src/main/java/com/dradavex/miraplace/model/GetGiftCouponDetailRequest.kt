/*
 * Request for the details of one gift coupon.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.MiraApplication

class GetGiftCouponDetailRequest {
    @SerializedName("ID") var couponId : String? = ""
    var category : String? = ""
    /**
     * The language is read from MiraApplication when the request object is built, not when it is
     * sent.
     */
    var lang : String? = MiraApplication.currentLanguage
}
