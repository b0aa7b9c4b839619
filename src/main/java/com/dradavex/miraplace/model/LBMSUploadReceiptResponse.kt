/*
 * Gson model that holds an uploaded receipt under the JSON "data" key.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class LBMSUploadReceiptResponse(
        @SerializedName("data")
        var data: UploadReceipt? = null
)
