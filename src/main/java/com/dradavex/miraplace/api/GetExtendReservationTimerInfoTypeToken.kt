/*
 * Gson TypeToken carrying ExtendReservationTimerInfoResponse, the target type for Gson
 * deserialization.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.ExtendReservationTimerInfoResponse

class GetExtendReservationTimerInfoTypeToken: TypeToken<ExtendReservationTimerInfoResponse>() {
}
