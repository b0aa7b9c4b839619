/*
 * Gson TypeToken for String, giving Gson the target type at runtime.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken

class CRSTypeMapperErrorCodeTypeToken : TypeToken<String>() {
}
