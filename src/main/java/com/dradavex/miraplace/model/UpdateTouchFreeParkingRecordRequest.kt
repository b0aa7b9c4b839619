/*
 * Builds a touch-free parking record update for Gson, sending memberNo as memberID, reserveID as
 * bookingID and carPlate as lpn.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.extensions.toDateWithFormat
import java.util.Date

/**
 * Defaults are evaluated at each construction that omits them: reserveID and carPlate are read
 * from Preferences through MiraApplication.getInstance(), and updateTime is the clock at that
 * moment.
 */
data class UpdateTouchFreeParkingRecordRequest(
    @SerializedName("memberID")
    var memberNo: String = "",
    @SerializedName("bookingID")
    var reserveID: String = Preferences.getLastEnteredReserveID(MiraApplication.getInstance()),
    @SerializedName("lpn")
    var carPlate: String = Preferences.getLastEnteredCarPlateNumber(MiraApplication.getInstance()),
    @SerializedName("touchFreeStatus")
    var touchFreeStatus: Int = 1,
    @SerializedName("isMemberArrived")
    var isMemberArrived: Int = 1,
    @SerializedName("inOutFlag")
    var inOutFlag: Int = 2,
    @SerializedName("updateBy")
    var updateBy: String = "App",
    @SerializedName("updateTime")
    var updateTime: String = Date().time.toDateWithFormat("yyyy-MM-dd HH:mm:ss")
)
