/*
 * Mutable request body for adding a credit card, where only securityCode may be null.
 */
package com.dradavex.miraplace.model

data class AddCreditCardRequest (
        var cmd: String,
        var uuid: String,
        var cardNumber: String,
        var securityCode: String?,
        var expiryMonth: String,
        var expiryYear: String,
        var status: String,
        var authKey: String,
        var lang: String
)
