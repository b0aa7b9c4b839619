/*
 * Request for a card update, carrying the token, new and old expiry, status and auth key; only
 * securityCode is nullable.
 */
package com.dradavex.miraplace.model

data class UpdateCreditCardRequest(
    var cmd: String,
    var uuid: String,
    var tokenID: String,
    var token: String,
    var securityCode: String?,
    var expiryMonth: String,
    var expiryYear: String,
    var oldExpiryMonth: String,
    var oldExpiryYear: String,
    var status: String,
    var cardType: String,
    var authKey: String,
    var lang: String
)
