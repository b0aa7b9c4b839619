/*
 * Gson TypeToken carrying ParkingReservationFormInfoResponse, the target type for Gson
 * deserialization.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.ParkingReservationFormInfoResponse

class GetReservationFormInfoTypeToken : TypeToken<ParkingReservationFormInfoResponse>() {
}
