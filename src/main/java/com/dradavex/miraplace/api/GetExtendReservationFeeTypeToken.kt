/*
 * Gson TypeToken carrying ExtendReservationFeeResponse as the Gson deserialization target.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.ExtendReservationFeeResponse

class GetExtendReservationFeeTypeToken: TypeToken<ExtendReservationFeeResponse>() {
}
