/*
 * Holds one parking record that Gson parses from the PGS payload, and lets it pass between Android
 * components as a Parcelable. Derived properties read the string timestamps to tell whether the
 * car is still inside and how long it has stayed, split into whole hours and a sub-hour remainder.
 * getEncryptedQRCode wraps the record code in JSON with a five-minute validity window, then
 * AES-encrypts and Base64-encodes it. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.dradavex.miraplace.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.extensions.toDateWithFormat
import com.dradavex.miraplace.extensions.toMs
import java.io.Serializable
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

data class PGSParkingRecord(
        // parking record uid

        // Car parking record unique code, used to generate the QR code
        @SerializedName("epanNo")
        var id: String? = null,

        // Parking record car enter time, for example: 2018-12-10 08:00:00, can be empty
        @SerializedName("entryTime")
        var entryTime: String? = null, // Optional

        // Parking record car exit time, for example: 2018-12-10 08:05:00, can be empty
        @SerializedName("exitTime")
        var exitTime: String? = null, // Optional

        // PGS system time, example：2018-12-10 08:05:00, can be empty
        @SerializedName("systemTime")
        var systemTime: String? = null, // Optional

        @SerializedName("status")
        var status: String? = null, // N1: parked and redeemed

        // N2: parked without redeem
        // E1: record not found
        // E2: system offline

        // car plate number
        @SerializedName("carPlateNumber")
        var carPlateNumber: String? = null, // Optional

        // Parking fee
        @SerializedName("parkingFee")
        var parkingFee: Double? = null, // Optional

        // Octopus number
        @SerializedName("octopusNumber")
        var octopusNumber: String? = null, // Optional

        // Is can redeemed or not
        @SerializedName("canRedeemParking")
        var canRedeemParking: Boolean = false,

        @SerializedName("dayParkingFlag")
        var dayParkingFlag: Int? = null, // Optional

        @SerializedName("discount")
        var discount: Int? = null

) : Parcelable, Serializable {

    /**
     * Kotlin evaluates these arguments left to right, so each int flag is read before its nullable
     * value, with 0 meaning null; for canRedeemParking any nonzero int becomes true.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if(parcel.readInt() == 0) null else parcel.readDouble(),
            parcel.readString(),
            parcel.readInt() != 0,
            if(parcel.readInt() == 0) null else parcel.readInt(),
            if(parcel.readInt() == 0) null else parcel.readInt())

    /**
     * True only when dayParkingFlag is exactly 2; null or any other value gives false.
     */
    val isDayPark: Boolean
        get() = dayParkingFlag?.equals(2) == true

    // Redeemed hours from discount minutes
    // 0 hour = 0
    val redeemedHours: Int
        get() = discount?.div(60) ?: 0

    /**
     * Status is not consulted; an entry time with no exit time is enough.
     */
    val isCarParked: Boolean
        get() = entryTime != null && exitTime == null

    /**
     * Milliseconds from entryTime to systemTime, both parsed with the same pattern; a null field
     * fails on !! and any parse error is caught, so both give null. For example, 08:00:00 to
     * 08:05:00 gives 300000.
     */
    val parkingDuration: Long?
        get() = try {
            systemTime!!.toMs("yyyy-MM-dd HH:mm:ss") - entryTime!!.toMs("yyyy-MM-dd HH:mm:ss")
        } catch (ex: Exception) {
            null
        }

    // Remainder of the duration below one hour, in ms
    val parkingDurationMinutesOnly: Long?
        get() = parkingDuration?.let {
            var duration = it
            // Strips whole hours one at a time, so the result equals duration % 3600000 for
            // non-negative input; 5400000 leaves 1800000, and a negative value is returned
            // unchanged.
            while (duration >= 3600000L) duration -= 3600000L
            duration
        }

    /**
     * Whole hours modulo 24, so 26 hours gives 2 and full days are dropped.
     */
    val parkingDurationHoursOnly: Long?
        get() = parkingDuration?.div(3600000)?.rem(24)

    /**
     * Fraction of the current hour elapsed; 1800000 ms gives 0.5, and a missing duration gives 0.
     */
    val parkingDurationProgressPerHour: Float
        get() = parkingDurationMinutesOnly?.let { it.toFloat() / 3600000 } ?: 0f

    /**
     * Returns null when id is null.
     */
    fun getEncryptedQRCode(): String? {
        return id?.let {
            // Get now timestamp and add five mins
            val currentMs = Date().time
            // expiryTime is generationTime plus 300000 ms, both formatted with the same pattern.
            val jsonString = "{" +
                    "\"epanNo\":\"$it\", " +
                    "\"generationTime\":\"${currentMs.toDateWithFormat("yyyy-MM-dd HH:mm:ss")}\", " +
                    "\"expiryTime\":\"${currentMs.plus(300000).toDateWithFormat("yyyy-MM-dd HH:mm:ss")}\"" +
                    "}"
            val aes256Key = "YOUR_AES_KEY_16B"
            // AES accepts only 16-, 24- or 32-byte keys, so a key string whose bytes have another
            // length makes init throw.
            val key = SecretKeySpec(aes256Key.toByteArray(), "AES")
            // ECB mode takes no IV, so the decoder needs only the key.
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // Base64.DEFAULT inserts line breaks and a trailing newline, which stay in the
            // returned string.
            Base64.encodeToString(cipher.doFinal(jsonString.toByteArray()), Base64.DEFAULT)
        }
    }

    /**
     * Write order must match the private constructor; each nullable number is written as a 1
     * followed by its value, or as a lone 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(entryTime)
        parcel.writeString(exitTime)
        parcel.writeString(systemTime)
        parcel.writeString(status)
        parcel.writeString(carPlateNumber)
        if(parkingFee == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // The var property cannot be smart-cast, so !! re-reads it after the null check.
            parcel.writeDouble(parkingFee!!)
        }
        parcel.writeString(octopusNumber)
        parcel.writeInt(if (canRedeemParking) 1 else 0)
        if(dayParkingFlag == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(dayParkingFlag!!)
        }
        if(discount == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(discount!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds records through the private parcel constructor and is exposed as CREATOR.
     */
    class Creator : Parcelable.Creator<PGSParkingRecord> {
        override fun createFromParcel(parcel: Parcel): PGSParkingRecord {
            return PGSParkingRecord(parcel)
        }

        override fun newArray(size: Int): Array<PGSParkingRecord?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val PARKED_AND_REDEEMED = "N1"
        const val PARKED_WITHOUT_REDEEM = "N2"
        const val RECORD_NOT_FOUND = "E1"
        const val SYSTEM_OFFLINE = "E2"

        @JvmField
        val CREATOR: Parcelable.Creator<PGSParkingRecord> = Creator()

        /**
         * Entry and system times are 5 minutes apart, so parkingDuration is 300000 and the
         * progress is about 0.083; exitTime is set, so isCarParked is false; isDayPark is true and
         * redeemedHours is 0.
         */
        fun fake(): PGSParkingRecord {
            val record = PGSParkingRecord()
            record.id = "307010006944477033614827"
            record.entryTime = "2018-12-10 08:00:00"
            record.exitTime = "2018-12-10 08:05:00"
            record.systemTime = "2018-12-10 08:05:00"
            record.status = "N1"
            record.carPlateNumber = "AB1234"
            record.parkingFee = 100.0
            record.octopusNumber = "12345678"
            record.canRedeemParking = true
            record.dayParkingFlag = 2
            record.discount = 0
            return record
        }
    }
}
