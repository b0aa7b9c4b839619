/*
 * Gson TypeToken whose captured type is String, for Gson deserialization.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken

class UpdateCarTypeToken : TypeToken<String>() {
}
