/*
 * Gson-mapped parking payment transaction; every field is nullable, so callers must handle absent
 * values.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class PGSParkingPaymentRecord(
    @SerializedName("epanNo") var Id: String?,
    @SerializedName("discount") var discount: Int?,
    @SerializedName("dayParkingFlag") var dayParkingFlag: Int?,
    @SerializedName("paidAmount") var paidAmount: Double?,
    @SerializedName("paymentMean") var paymentMean: Int?,
    @SerializedName("transactionTime") var transactionTime: String?,
    @SerializedName("transactionType") var transactionType: Int?
)
