/*
 * Gson model for a login reply whose token is nested in a CRSAccessToken object.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class LoginResponseContent(
        @SerializedName("status")
        var status: String? = "",
        @SerializedName("message")
        var message: String? = "",
        @SerializedName("response")
        var response: CRSAccessToken? = CRSAccessToken()
)
