/*
 * Gson TypeToken carrying CarParkVacancy as the type for Gson deserialization.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CarParkVacancy

class GetCarParkVacancyTypeToken : TypeToken<CarParkVacancy>() {
}
