/*
 * Gson TypeToken carrying ReserveGarageResponse as the Gson deserialization target.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.ReserveGarageResponse

class ReserveUnpaidTypeToken : TypeToken<ReserveGarageResponse>() {
}
