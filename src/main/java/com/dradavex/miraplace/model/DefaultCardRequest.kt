/*
 * Holds a card's token ID, token, type, expiry date and status, each starting null.
 */
package com.dradavex.miraplace.model

class DefaultCardRequest {
    var tokenID: String? = null
    var token: String? = null
    var type: String? = null
    var expiryDate: String? = null
    var status: String? = null
}
