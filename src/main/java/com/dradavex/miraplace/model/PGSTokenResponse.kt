/*
 * Token response envelope pairing a result code and message with the token under "content"; any
 * missing key leaves its field null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class PGSTokenResponse(
        // Result code
        @SerializedName("result")
        var result: Int?,

        // Message
        @SerializedName("message")
        var message: String?,

        // Payload
        @SerializedName("content")
        var content: PGSToken?

)
