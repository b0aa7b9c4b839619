/*
 * Carries one integer status from a general PGS response, null when absent.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class PGSStatusResponse(
        @SerializedName("status")
        var status: Int? = null // PGS general response
)
