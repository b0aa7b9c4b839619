/*
 * Gson model holding one fee value, which is null when the reply omits it.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class ExtendReservationFeeResponse  (@SerializedName("extend_reserveFee") var fee : Double? = null)
