/*
 * Pairs a car brand's ID with its display text and can be parcelled between Android components. It
 * also flags brands whose text marks an "other" choice.
 */
package com.dradavex.miraplace.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class CarBrand(
    @SerializedName("ID")
    var id: String? = "",
    @SerializedName("CarBrand")
    var carBrand: String? = "") : Parcelable {

    /**
     * Reads the fields in the same order that writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(carBrand)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CarBrand> {
        override fun createFromParcel(parcel: Parcel): CarBrand {
            return CarBrand(parcel)
        }

        override fun newArray(size: Int): Array<CarBrand?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Matches "other" in any case, or the second fixed marker, anywhere in the text, so "Others"
     * also counts. Null text gives false.
     */
    val isOtherCarBrand: Boolean
        get() {
            return carBrand?.contains("other", ignoreCase = true) == true || carBrand?.contains("其他") == true
        }

    /**
     * Emptiness depends on the ID, not on the display text.
     */
    val isEmpty: Boolean
        get() = id.isNullOrEmpty()
}
