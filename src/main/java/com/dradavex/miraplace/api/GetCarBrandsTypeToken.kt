/*
 * Gson TypeToken for List<CarBrand>, keeping the element type erasure drops.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.CarBrand

class GetCarBrandsTypeToken : TypeToken<List<CarBrand>>() {
}
