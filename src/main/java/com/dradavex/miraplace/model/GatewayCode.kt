/*
 * Gson model that wraps a single gateway code string.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class GatewayCode(
    @SerializedName("gatewayCode") var gatewayCode : String? = "",
)
