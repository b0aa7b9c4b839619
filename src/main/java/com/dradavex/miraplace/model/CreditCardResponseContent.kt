/*
 * Gson model of a stored card token as the server returns it. The JSON key response maps to
 * gatewayCode. Small helpers report whether the card is the default one and whether a token is
 * present.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CreditCardResponseContent(
    @SerializedName("repositoryId") var repositoryId:String? = "",
    @SerializedName("response")var gatewayCode: GatewayCode? = GatewayCode(),
    @SerializedName("result")var result:String? ="",
    @SerializedName("sourceOfFunds")var sourceOfFunds: SourceOfFunds? = SourceOfFunds(),
    @SerializedName("status")var status:String? = "",
    @SerializedName("tokenId") var tokenId:String? = "",
    @SerializedName("token")var token:String? = "",
    @SerializedName("usage")var usage:PaymentTokenUsage? = PaymentTokenUsage(),
    @SerializedName("verificationStrategy") var verificationStrategy:String? = "",
    @SerializedName("cardStatus") var cardStatus:String? = "",
    @SerializedName("cardType") var cardType: String? = ""){
    companion object {
        /**
         * Single-letter values expected in cardType.
         */
        const val CARD_TYPE_VISA = "V"
        const val CARD_TYPE_MASTER_CARD = "M"
        const val CARD_TYPE_UNION_PAY = "U"
    }

    /**
     * Exact, case-sensitive match, so a null or any other status gives false.
     */
    fun isDefault():Boolean{
        return  cardStatus == "Default"
    }

    /**
     * True when token is null or empty, whatever the other fields hold.
     */
    fun isEmpty():Boolean{
        return token.isNullOrEmpty()
    }
}
