/*
 * Gson model for a login reply that holds a numeric result, a message and an access token.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
        @SerializedName("result")
        var result: Int? = 0,
        @SerializedName("message")
        var message: String? = "",
        @SerializedName("access_token")
        var accessToken: String? = ""
) {

    /**
     * Only a result of exactly 1 counts as success, so null or 0 reads as failure.
     */
    val isSuccess: Boolean get() {
        return result == 1
    }

}
