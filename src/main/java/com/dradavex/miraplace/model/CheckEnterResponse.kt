/*
 * Carries the reply to an entry check, which Gson fills with arrival, member, plate, touch-free,
 * reservation and size fields. Two helpers turn the status strings into booleans.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CheckEnterResponse (
        @SerializedName("isArrived")
        var isArrived: String? = null,
        @SerializedName("memberID")
        var memberID: String? = null,
        @SerializedName("carPlate")
        var carPlate: String? = null,
        @SerializedName("TouchfreeStatus")
        var touchfreeStatus: String? = null,
        @SerializedName("reserve_id")
        var reserveId: String? = null,
        @SerializedName("CarSize")
        var carSize: CarSize? = CarSize()
        ) {

        val hasArrived: Boolean
                get() = ("Yes".equals(isArrived?:"", ignoreCase = true))

        fun isTouchFreeEnabled(): Boolean {
                // Lowercasing first lets "Enable" or "UNLOCK" match, and null maps to "" and
                // yields false.
                val touchFreeStatus: String = touchfreeStatus?.lowercase() ?: ""
                return (touchFreeStatus == "enable" || touchFreeStatus == "unlock" || touchFreeStatus == "reset")
        }
}
