/*
 * Gson TypeToken capturing CheckEnterResponse for Gson to deserialize into.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CheckEnterResponse

class TellMeWhenCarHasArrivedTypeToken : TypeToken<CheckEnterResponse>() {
}
