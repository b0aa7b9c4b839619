/*
 * Derives the parking fee, coupon eligibility, summed discount and day-parking flag from a list of
 * payment records.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class PGSParkingPaymentRecordResponse(@SerializedName("data") var data: List<PGSParkingPaymentRecord?>?) {

    fun getParkingFee(): Double? {
        // Paid amount of the first type-3 record, else null.
        return data?.filter { it?.transactionType == 3}?.getOrNull(0)?.paidAmount
    }

    val canUseCoupon: Boolean
        get() = data?.none { it?.transactionType == 2 } ?: true

    fun getDiscount(): Int {
        // Null records and null discounts each count as 0.
        return data?.sumOf { it?.discount ?: 0 } ?: 0
    }

    fun getDayParkingFlag(): Int? {
        // Null or empty data yields 0.
        return if (data?.isNotEmpty() == true) data?.first()?.dayParkingFlag else 0
    }
}
