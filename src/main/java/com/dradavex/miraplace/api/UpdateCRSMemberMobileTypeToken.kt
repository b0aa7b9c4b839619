/*
 * Gson TypeToken carrying String, so Gson can deserialize JSON into it.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken

class UpdateCRSMemberMobileTypeToken : TypeToken<String>() {
}
