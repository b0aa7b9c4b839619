/*
 * Gson TypeToken for List<CarModel>, keeping the element type erasure drops.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CarModel

class GetCarModelsTypeToken : TypeToken<List<CarModel>>() {
}
