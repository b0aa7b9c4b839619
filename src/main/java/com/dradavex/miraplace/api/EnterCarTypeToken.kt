/*
 * Gson TypeToken carrying Any, so Gson picks the JSON's natural types.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken

class EnterCarTypeToken : TypeToken<Any>() {
}
