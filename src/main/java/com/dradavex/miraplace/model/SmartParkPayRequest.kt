/*
 * Bundles payment fields as required non-null Strings; amount and extHours are text, so callers
 * format numbers first.
 */
package com.dradavex.miraplace.model

data class SmartParkPayRequest(
    var cmd: String,
    var uuid: String,
    var token: String,
    var authKey: String,
    var crsAccessToken: String,
    var googlePayToken: String,
    var paymentType: String,
    var reserveID: String,
    var carPlate: String,
    var amount: String,
    var extHours: String,
    var lang: String
)
