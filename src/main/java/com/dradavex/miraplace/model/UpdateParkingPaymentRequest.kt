/*
 * Carries a parking payment update that Gson serializes under each SerializedName key; all fields
 * have defaults, so callers override only what they need.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.extensions.toDateWithFormat
import java.util.Date

/**
 * The transactionTime default reads the current clock at each construction that omits it,
 * formatted as yyyy-MM-dd HH:mm:ss.
 */
data class UpdateParkingPaymentRequest(
    @SerializedName("epanNo")
    var epanNo: String = "",
    @SerializedName("couponID")
    var couponID: String = "",
    @SerializedName("discount")
    var discount: Int = 0,
    @SerializedName("paidAmount")
    var paidAmount: Int = 0,
    @SerializedName("paymentMean")
    var paymentMean: Int = 4,
    @SerializedName("transactionTime")
    var transactionTime: String = Date().time.toDateWithFormat("yyyy-MM-dd HH:mm:ss"),
    @SerializedName("transactionType")
    var transactionType: Int = 2
)
