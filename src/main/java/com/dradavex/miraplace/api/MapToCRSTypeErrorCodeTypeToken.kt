/*
 * Gson TypeToken capturing String, supplying Gson a runtime target type.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken

class MapToCRSTypeErrorCodeTypeToken : TypeToken<String>() {
}
