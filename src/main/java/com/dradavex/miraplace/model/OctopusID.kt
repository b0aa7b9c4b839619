/*
 * Gson-mapped holder for a single octopus_id value, null by default.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class OctopusID(
    @SerializedName("octopus_id") var octopusId: String? = null
)
