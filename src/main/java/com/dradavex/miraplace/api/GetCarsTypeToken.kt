/*
 * Gson TypeToken for List<CRSUserDataResponse>, keeping the element type at runtime.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CRSUserDataResponse

class GetCarsTypeToken : TypeToken<List<CRSUserDataResponse>>() {
}
