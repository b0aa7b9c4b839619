/*
 * Gson TypeToken for List<CRSUserDataResponse>, preserving the generic element type.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CRSUserDataResponse

class GetUserInfoTypeToken : TypeToken<List<CRSUserDataResponse>>() {
}
