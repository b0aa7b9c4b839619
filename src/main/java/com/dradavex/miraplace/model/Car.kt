/*
 * Describes one car from the member's car list. Brand, model and display-name objects are built
 * from its flat string fields, and each one is rebuilt on every read.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class Car(
    @SerializedName("isDefaultCar")
    var defaultCar: String? = "",
    @SerializedName("carPlate")
    var carPlate: String? = "",
    @SerializedName("CarBrandID")
    var carBrandID: String? = "",
    @SerializedName("CarBrandString")
    var carBrandString: String? = "",
    @SerializedName("CarModelID")
    var carModelID: String? = "",
    @SerializedName("CarModelString")
    var carModelString: String? = "",
    @SerializedName("EVType")
    var eVType: String? = "",
    @SerializedName("CarSize")
    var carSize: CarSize? = CarSize()) {

    /**
     * Only the exact string "1" counts as the default car. "true", "" or null all give false.
     */
    val isDefaultCar: Boolean
        get() = defaultCar == "1"

    val carBrand: CarBrand
        get() = CarBrand(carBrandID, carBrandString)

    val carModel: CarModel
        get() = CarModel(carModelID, carModelID, carModelString, eVType)

    /**
     * Skips the brand or the model when it is null or marked as other. For example, BrandA with
     * ModelX gives "BrandA ModelX", and an other brand with ModelX gives " ModelX" with a leading
     * space.
     */
    val carName: String
        get() {
            val sb = StringBuilder()
            if (!carBrand.isOtherCarBrand && carBrandString != null) {
                sb.append(carBrandString)
            }

            if (!carModel.isOtherModel && carModelString != null) {
                sb.append(" ").append(carModelString)
            }

            return sb.toString()
        }
}
