/*
 * Request for deleting a stored card; all six fields are non-null.
 */
package com.dradavex.miraplace.model

data class DeleteCreditCardRequest(
    var cmd:String,
    var uuid:String,
    var tokenID:String,
    var token:String,
    var authKey:String,
    var lang:String
)
