/*
 * Gson-mapped reply holding one card record with a status code.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class SingleCreditCardResponse(
    @SerializedName("result")
    var result: Int? = 0,
    @SerializedName("message")
    var message: String? = "",
    @SerializedName("content")
    var content: CreditCardResponseContent? = CreditCardResponseContent()
) {
    /**
     * Success means result equals 1; null or any other value fails.
     */
    fun isSuccess(): Boolean = result == 1
}
