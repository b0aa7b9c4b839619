/*
 * Gson-mapped reply carrying a list of credit card entries, a result code and a message.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class MultipleCreditCardResponse(
    @SerializedName("result") var result: Int? = 0,
    @SerializedName("message") var message: String? = "",
    @SerializedName("content") var content: List<CreditCardResponseContent>? = listOf()
) {
    /**
     * Only a result of exactly 1 counts as success.
     */
    val isSuccess: Boolean get() {
        return result == 1
    }
}
