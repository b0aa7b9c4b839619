/*
 * Gson request body in which parkingRecordId is serialized under the JSON key "epanNo".
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class ParkingPaymentRecordRequest(
    @SerializedName("epanNo")
    var parkingRecordId: String = ""
)
