/*
 * Wraps one card under the JSON key card, defaulting to an empty CreditCard.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CreditCardProvider(
    @SerializedName("card") var card:CreditCard? = CreditCard()
)
