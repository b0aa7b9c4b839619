/*
 * Carries a member's profile and car list as parsed by Gson, and can be passed between Android
 * components as a Parcelable. The parcel holds five strings that are read back by position, so the
 * secondary constructor and writeToParcel must keep the same field order. The two Boolean
 * properties read the touch-free status text without regard to case.
 */
package com.dradavex.miraplace.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CRSUserDataResponse(
    @SerializedName("memberID")
    var memberID: String? = "",
    @SerializedName("mobile")
    var mobile: String? = "",
    @SerializedName("title")
    var title: String? = "",
    @SerializedName("familyName")
    var familyName: String? = "",
    @SerializedName("TouchfreeStatus")
    var touchfreeStatus: String? = "",
    @SerializedName("CarList")
    var carList: List<Car>? = listOf()
): Parcelable {

    /**
     * Only the five strings go into the parcel, so carList takes its default empty list here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(memberID)
        parcel.writeString(mobile)
        parcel.writeString(title)
        parcel.writeString(familyName)
        parcel.writeString(touchfreeStatus)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lowercases before comparing, so "Enable" gives true, while null becomes "" and gives false.
     */
    val isTouchFreeEnabled: Boolean
        get() = touchfreeStatus?.lowercase().orEmpty() == "enable"

    val isTouchFreeLocked: Boolean
        get() = touchfreeStatus?.lowercase().orEmpty() == "lock"

    /**
     * Android looks up a Parcelable's creator through the static field named CREATOR, which is why
     * the companion carries that name.
     */
    companion object CREATOR : Parcelable.Creator<CRSUserDataResponse> {
        override fun createFromParcel(parcel: Parcel): CRSUserDataResponse {
            return CRSUserDataResponse(parcel)
        }

        override fun newArray(size: Int): Array<CRSUserDataResponse?> {
            return arrayOfNulls(size)
        }
    }
}
