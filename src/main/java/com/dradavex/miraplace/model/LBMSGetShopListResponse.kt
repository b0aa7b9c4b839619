/*
 * Wraps the tenant list under the JSON key data, and it may be null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class LBMSGetShopListResponse(
    @SerializedName("data")
    var data: LBMSTenantsResponse? = null
)
