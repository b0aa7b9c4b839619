/*
 * Wraps one payment-info record under content, which may be null.
 */
package com.dradavex.miraplace.model

data class GetSmartParkPaymentInfoResponse(
    var content: GetSmartParkPaymentInfoContent? = null
)
