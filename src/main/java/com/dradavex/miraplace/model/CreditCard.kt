/*
 * Describes a payment card as Gson parses it, with every field a nullable string that is empty by
 * default. The companion object holds card-type names as constants.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CreditCard (
    @SerializedName("brand")
    var brand: String? = "",
    @SerializedName("expiry")
    var expiry: String? = "",
    @SerializedName("fundingMethod")
    var fundingMethod: String? = "",
    @SerializedName("issuer")
    var issuer: String? = "",
    @SerializedName("number")
    var number: String? = "",
    @SerializedName("scheme")
    var scheme: String? = ""
) {
    /**
     * These are compile-time constants, so they can serve as when-branch labels and annotation
     * arguments.
     */
    companion object {
        const val CARD_TYPE_VISA = "VISA"
        const val CARD_TYPE_MASTERCARD = "MASTERCARD"
        const val CARD_TYPE_JCB = "JCB"
    }
}
