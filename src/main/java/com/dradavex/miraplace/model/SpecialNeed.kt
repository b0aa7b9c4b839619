/*
 * Gson-mapped special need with ID, description and charge; flags classify it by keywords in the
 * description.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class SpecialNeed(
    @SerializedName("ID")
    var id: String? = "",
    @SerializedName("description")
    var description: String? = "",
    @SerializedName("charge")
    var charge: Double? = 0.0
) {

    /**
     * Case-insensitive match; a null description gives false.
     */
    val isTeslaCharger: Boolean
        get() = this.description?.contains("tesla", true) ?: false

    val isCLPCharger: Boolean
        get() = this.description?.contains("clp", true) ?: false
}
