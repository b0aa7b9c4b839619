/*
 * Gson TypeToken whose captured type is String, used as a deserialization target.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken

class DeleteCarTypeToken : TypeToken<String>() {
}
