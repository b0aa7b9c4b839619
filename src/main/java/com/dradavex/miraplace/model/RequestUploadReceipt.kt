/*
 * Gson request that pairs a numeric id with a string key for uploading a receipt.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class RequestUploadReceipt(
    @SerializedName("id")
    var requestID: Int? = null,

    @SerializedName("key")
    var requestKey: String? = null
)
