/*
 * Wraps a RequestUploadReceipt under the JSON key data, and it may be null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class LBMSRequestUploadReceiptResponse(
    @SerializedName("data")
    var data: RequestUploadReceipt? = null
)
