/*
 * Wraps the parking records under "data"; the list is null when that key is absent.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class PGSParkingRecordResponse(
        // Payload
        @SerializedName("data")
        var data: List<PGSParkingRecord>?

)
