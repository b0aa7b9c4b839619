/*
 * Gson TypeToken carrying Any, leaving Gson to choose the JSON's natural types.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken

class UpdateEpanNoTypeToken : TypeToken<Any>() {
}
