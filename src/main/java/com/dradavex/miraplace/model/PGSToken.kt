/*
 * Token payload whose access token and expiry stay as strings, exactly as received.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class PGSToken(

        // Access token
        @SerializedName("accessToken")
        var accessToken: String?,

        // Token expiry
        @SerializedName("expiresIn")
        var expiresIn: String?

)
