/*
 * Turns the reservation-extension limits, which the server sends as strings, into numbers. Both
 * getters parse again on every read and fall back to defaults instead of throwing.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class ExtendReservationTimerInfoResponse (
    @SerializedName("extendMaxHr") var maxHourString: String? = null,
    @SerializedName("expiredAlert") var expireAlertString: String? = null
) {
    /**
     * Null or unparsable text gives 1, so "3" gives 3 and "abc" gives 1.
     */
    val maxHour : Int
        get() {
            return maxHourString?.let {
                try {
                    Integer.parseInt(maxHourString)
                } catch (e: Exception) {
                    1
                }
            } ?: 1
        }
    // The server sends the alert lead time in minutes; falls back to 10 minutes
    var expireAlertBeforeMS : Long = 60L * 1000
        get() {
            // Minutes become milliseconds, so "5" gives 300000.
            return expireAlertString?.let {
                try {
                    java.lang.Long.parseLong(expireAlertString)   * 60 * 1000
                } catch (e: Exception) {
                    10L * 60 * 1000
                }
            } ?: 10L * 60 * 1000
        }
}
