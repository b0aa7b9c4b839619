/*
 * Maps JSON keys "provided" and "type" to a card provider and type, both non-null by default.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class SourceOfFunds(
    @SerializedName("provided")
    var creditCardProvider: CreditCardProvider? = CreditCardProvider(),
    @SerializedName("type")
    var type: String? = ""
)
