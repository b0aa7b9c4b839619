/*
 * Gson model of a payment token's usage details; all three nullable fields default to empty
 * strings.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class PaymentTokenUsage(
    @SerializedName("lastUpdated")
    var lastUpdated: String? = "",
    @SerializedName("lastUpdatedBy")
    var lastUpdatedBy: String? = "",
    @SerializedName("lastUsed")
    var lastUsed: String? = ""
)
