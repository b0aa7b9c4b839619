/*
 * Gson model for the reply to a credit card deletion; every field is nullable and has a default,
 * so keys missing from the reply still leave a value.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class DeleteCreditCardResponseContent (
    @SerializedName("msg") var msg: String? = "",
    @SerializedName("success") var success: Boolean? = false,
    @SerializedName("p") var p: Double? = 0.0,
    @SerializedName("result") var result: Any? = Any(),
    @SerializedName("dt") var dt: Long? = 0L
) {}
