/*
 * Wraps an OctopusID under the JSON key data, and it may be null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class LBMSGetOctopusResponse(
    @SerializedName("data") var data: OctopusID? = null
)
