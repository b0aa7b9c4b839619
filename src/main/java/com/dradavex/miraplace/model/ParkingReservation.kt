/*
 * Models one parking reservation that is read from JSON through Gson and passed between Android
 * components as a Parcelable. All times are kept as strings in the "yyyy-MM-dd HH:mm:ss" pattern,
 * and the getters parse them to derive states, durations and deadlines. systemTime defaults to the
 * device clock when the object is built but can be overwritten, and several getters use it as
 * "now". Getters that read missing or unparseable fields fall back to null or 0, so callers see no
 * exceptions. isEmpty builds on isInGate and remainingTimeBeforeArrival, and the extension
 * deadline also needs the application's parking timer info.
 */
package com.dradavex.miraplace.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.extensions.DLog
import com.dradavex.miraplace.extensions.toDateWithFormat
import com.dradavex.miraplace.extensions.toMs
import kotlinx.parcelize.Parcelize
import java.util.Date

@Parcelize
data class ParkingReservation(
    @SerializedName("reserve_id")
    var reserveId: String? = null,
    @SerializedName("garage_id")
    var garageId: String? = null,
    @SerializedName("garage_name")
    var garageName: String? = null,
    @SerializedName("floor")
    var floor: String? = null,
    @SerializedName("area")
    var area: String? = null,
    @SerializedName("device_id")
    var deviceId: String? = null,
    @SerializedName("space_name")
    var spaceName: String? = null,
    @SerializedName("locker_ip")
    var lockerIp: String? = null,
    @SerializedName("sentinel_1")
    var sentinel1: String? = null,
    @SerializedName("sentinel_2")
    var sentinel2: String? = null,
    @SerializedName("enter_time")
    var enterTime: String? = null,
    @SerializedName("reserve_begin_datetime")
    var reserveBeginDatetime: String? = null,
    @SerializedName("reserve_end_datetime")
    var reserveEndDatetime: String? = null,
    @SerializedName("reserve_cancel_datetime")
    var reserveCancelDatetime: String? = null,
    @SerializedName("reserve_extend")
    var reserveExtend: String? = null,
    @SerializedName("reserve_cancel")
    var reserveCancel: String? = null,
    @SerializedName("reserve_over")
    var reserveOver: String? = null,
    @SerializedName("reserve_cost")
    var reserveCost: String? = null,
    @SerializedName("carPlate")
    var carPlate: String? = null,
    @SerializedName("payment_reference")
    var paymentReference: String? = null,
    @SerializedName("payment_result")
    var paymentResult: String? = null,
    var systemTime: String? = System.currentTimeMillis().toDateWithFormat("yyyy-MM-dd HH:mm:ss")
) : Parcelable {

    // Reserved means an end time exists but no entry time has been recorded yet.
    val isReserved: Boolean
        get() = this.enterTime.isNullOrEmpty() && !this.reserveEndDatetime.isNullOrEmpty()

    val isEmpty: Boolean
        get() {
            // With neither a payment result nor a payment reference, the reservation counts as
            // empty whatever its times are.
            if (this.paymentResult.isNullOrEmpty() && this.paymentReference.isNullOrEmpty()) return true

            // Otherwise it is empty once the car has not entered and the arrival window has run
            // out, since remainingTimeBeforeArrival clamps to 0.
            return this.isInGate.not() && this.remainingTimeBeforeArrival <= 0
        }

    val isInGate: Boolean
        get() = this.enterTime.isNullOrEmpty().not()

    val parkingDuration: Long? //returned timestamp in mls
        get() {
            if (isInGate.not()) return null

            return try {
                // systemTime stands for "now" here, so the duration stays fixed at the stored
                // systemTime rather than following the live clock.
                val nowInMls = this.systemTime!!.toMs("yyyy-MM-dd HH:mm:ss")
                val enterInMls = this.enterTime!!.toMs("yyyy-MM-dd HH:mm:ss")
                nowInMls - enterInMls
            } catch (e: Exception) {
                null
            }
        }

    // Calculates the minutes and seconds within the current hour
    val parkingDurationMinutesOnly: Long?
        get() {
            val duration = parkingDuration
            return duration?.let {
                var remainingMills = it
                // Subtract hours in milliseconds to get the remaining time within the current hour
                while(remainingMills >= 60 * 60 * 1000) remainingMills -= (60 * 60 * 1000)
                remainingMills
            }
        }

    // This value can be used to track the progress
    val parkingDurationProgressPerHour: Float
        get() = parkingDurationMinutesOnly?.div((60 * 60 * 1000) * 1f) ?: 0f


    val latestArrivalTimeMs: Long? // Get the latest arrival time to get parking
        get() = try {
            reserveEndDatetime!!.toMs("yyyy-MM-dd HH:mm:ss")
        } catch (e: Exception) {
            null
        }

    val latestArrivalTime: String? // Get the latest arrival time to get parking
        get()= try {
            // Characters 11 to 18 are the HH:mm:ss part of the pattern; a shorter string throws
            // and gives null.
            reserveEndDatetime?.substring(11, 19)
        } catch (e: Exception) {
            null
        }

    val extendDeadlineMs: Long? // The time when the extension option is turned off
        get() = try {
            val timerInfo = MiraApplication.getParkingTimerInfo()
            // Example: an end of 10:30:00 with a 600,000 ms alert lead gives a deadline of
            // 10:20:00.
            reserveEndDatetime!!.toMs( "yyyy-MM-dd HH:mm:ss") - timerInfo.expireAlertBeforeMS
        }catch (e:Exception){
            null
        }

    val extendDeadlineInTime: String? // The time when the extension option is turned off
        get() = try { this.extendDeadlineMs?.toDateWithFormat("HH:mm:ss") } catch (e:Exception){
            null
        }

    val extendRemainingTime : Long // Remaining time until the extension option is turned off
        get() = try {
            val currentTime =  Date().time
            val extendTime = extendDeadlineMs!! - currentTime
            // Past the deadline the result clamps to 0 instead of going negative.
            if (extendTime >= 0L) extendTime else 0
        } catch (e:Exception) { 0 }


    // The remaining time before you have to arrive to get parking
    val remainingTimeBeforeArrival: Long
        get() = try {
            val systemTimeMls = systemTime!!.toMs("yyyy-MM-dd HH:mm:ss")
            val differenceBtwNow = Date().time - systemTimeMls
            // The systemTime terms cancel, so this is latestArrivalTimeMs minus the live clock; a
            // null or unparseable systemTime still gives 0.
            val remainingTimeBeforeArrival = latestArrivalTimeMs!!  - systemTimeMls - differenceBtwNow
            if (remainingTimeBeforeArrival>=0) remainingTimeBeforeArrival else 0
        }catch (e:Exception){
            0
        }

    val remainingUnLockTime: Long
        get() = try {
            val systemTimeMs = systemTime!!.toMs("yyyy-MM-dd HH:mm:ss")
            val entryTimeMs = enterTime!!.toMs("yyyy-MM-dd HH:mm:ss")
            // The window is 900,000 ms (15 min) from entry, measured against systemTime; entry
            // 10:00:00 with systemTime 10:05:00 leaves 600,000 ms.
            var remaining =  900000 - (systemTimeMs - entryTimeMs)
            DLog.i("Robin","remainingUnLockTime called, systemTime: ${this.systemTime}, entryTime: ${this.enterTime}, currentTimeMs: $systemTimeMs, entryTimeMs: $entryTimeMs" +
                    "remaining: $remaining")
            if (remaining >= 0) remaining else 0
        }catch (e:Exception){0}

    // A parse failure makes remainingUnLockTime 0, so any set enterTime then reads as timed out.
    val isUnlockTimedOut: Boolean
        get() = enterTime != null && remainingUnLockTime <= 0

    val latestUnlockTime: Long?
        get() = try {
            // This is the same 15-minute window as remainingUnLockTime, given as an absolute epoch
            // time.
            enterTime!!.toMs("yyyy-MM-dd HH:mm:ss")+ 900000
        }catch (e:Exception){
            null
        }

    // A null floor or spaceName shows as "null" in the template, so the result is never null.
    val parkingLotWithFloor: String?
        get() = "$floor-$spaceName"
}
