/*
 * Holds one car model's IDs, name and EV type as a Parcelable. It also offers checks for an
 * "other" choice and for a missing name, which Car uses when building display names.
 */
package com.dradavex.miraplace.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class CarModel(
    var id: String? = null,
    @SerializedName("CarTypeID")
    var carTypeID: String? = "",
    @SerializedName("CarModel")
    var carModel: String? = "",
    @SerializedName("EVType")
    var eVType: String? = ""
) : Parcelable {

    /**
     * Reads the four strings in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(carTypeID)
        parcel.writeString(carModel)
        parcel.writeString(eVType)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Matches "other" in any case, or the second fixed marker, anywhere in the name. A null name
     * gives false.
     */
    val isOtherModel: Boolean
        get() = carModel?.contains("other", ignoreCase = true) == true || carModel?.contains("其他") == true

    /**
     * Unlike CarBrand, emptiness is judged by the model name rather than the ID.
     */
    val isEmpty: Boolean
        get() = carModel.isNullOrEmpty()

    companion object CREATOR : Parcelable.Creator<CarModel> {
        override fun createFromParcel(parcel: Parcel): CarModel {
            return CarModel(parcel)
        }

        override fun newArray(size: Int): Array<CarModel?> {
            return arrayOfNulls(size)
        }
    }
}
