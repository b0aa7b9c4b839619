/*
 * Gson model for the access_token field, which defaults to an empty string.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CRSAccessToken(
    @SerializedName("access_token")
    var accessToken: String? = ""
)
