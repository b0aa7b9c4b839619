/*
 * Holds the access token that Gson maps from the JSON "access_token" field.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CRSTokenResponse(
    @SerializedName("access_token")
    var accessToken: String? = ""
)
