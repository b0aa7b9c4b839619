/*
 * Request body with one nullable shopID, which stays null until the caller sets it.
 */
package com.dradavex.miraplace.model

class LBMSRequestReceiptUploadRequest {
    var shopID: Int?=null
}
