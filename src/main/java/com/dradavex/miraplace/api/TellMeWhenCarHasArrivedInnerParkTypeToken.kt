/*
 * Gson TypeToken carrying CheckEnterResponse as the Gson deserialization target.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CheckEnterResponse

class TellMeWhenCarHasArrivedInnerParkTypeToken: TypeToken<CheckEnterResponse>() {
}
