/*
 * Gson-mapped reply to a card deletion; content defaults to an empty object.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class DeleteCreditCardResponse(
    @SerializedName("result") var result:Int? = 0,
    @SerializedName("message") var message:String? = "",
    @SerializedName("content") var content: DeleteCreditCardResponseContent? = DeleteCreditCardResponseContent()
){
    /**
     * Only result 1 counts as success; the default 0 or a null result gives false.
     */
    val isSuccess: Boolean get() {
        return result == 1
    }
}
