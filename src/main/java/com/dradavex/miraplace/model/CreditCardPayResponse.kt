/*
 * Gson-mapped reply to a card payment; keys missing from the JSON keep these defaults, with
 * content left null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CreditCardPayResponse(
    @SerializedName("result") var result:Int? = 0,
    @SerializedName("message")var message:String? = "",
    @SerializedName("content") var content: BaseCRSResponse<Any>? = null)
