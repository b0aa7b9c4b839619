/*
 * Holds the display texts that the server sends for the smart parking screens. Gson fills them
 * from JSON through the SerializedName keys. Small helpers turn some of these texts into finished
 * strings. Every property is nullable and defaults to null, so a text the server does not send
 * stays null, and each helper then returns null. Two countdown templates are private, so they can
 * only be read through helpers that fill in their time placeholder.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

/**
 * The seven numeric JSON keys are the same codes that getCRSErrorMessage matches on, so a change
 * to one must be made in both places.
 */
data class SmartParkingStaticInfoResponse(
    @SerializedName("sos_number")
    var phoneNumber: String? = null,

    @SerializedName("opening")
    var reservationFormIntro: String? = null,

    @SerializedName("non_member")
    var reservationFormNotActivatedText: String? = null,

    @SerializedName("greeting")
    var smartParkingMainGreeting: String? = null,

    // The daily window (HH:mm) in which VIP non-EV bays can be reserved
    @SerializedName("vip_nonev_start_time")
    var vipNonEvStartTime: String? = null,

    @SerializedName("vip_nonev_end_time")
    var vipNonEvEndTime: String? = null,

    @SerializedName("add_car_remark")
    var carVaultRemark: String? = null,

    @SerializedName("reservation_top_banner")
    var reservationTopBanner: String? = null,

    @SerializedName("edit_car_top_banner")
    var editCarTopBanner: String? = null,

    @SerializedName("gi_notification")
    var gateInNotificationContent: String? = null,

    @SerializedName("101060")
    var crsErrorDuplicateCarPlate: String? = null,

    @SerializedName("104006")
    var crsErrorNoVacancy: String? = null,

    @SerializedName("104013")
    var crsErrorNoSuitableVacancy: String? = null,

    @SerializedName("104032")
    var crsErrorDuplicateCharger: String? = null,

    @SerializedName("104024")
    var crsErrorNoTeslaCharger: String? = null,

    @SerializedName("104026")
    var crsErrorNoCharger: String? = null,

    @SerializedName("104033")
    var crsErrorNoNonElectronicVacancy: String? = null,

    @SerializedName("cannot_start_in_door_navigation")
    var pkSdkErrorCannotStartInDoorNavigation: String? = null,

    @SerializedName("cannot_start_find_my_car")
    var pkSdkErrorCannotStartFindMyCar: String? = null,

    @SerializedName("CRS_error")
    var crsErrorGeneral: String? = null,

    @SerializedName("PGS_error")
    var pgsErrorGeneral: String? = null,

    @SerializedName("park_the_car_countdown_message_1")
    var parkBeforeMessage: String? = null,

    @SerializedName("park_the_car_countdown_message_2")
    private var releaseAfterMessage: String? = null,

    @SerializedName("arrive_carpark_countdown_message_1")
    var reservationRemainingMessage: String? = null,

    @SerializedName("arrive_carpark_countdown_message_2")
    private var reservationExpireInMessage: String? = null,

    @SerializedName("payment_timeout")
    var paymentTimeOutMessage: String? = null,

    @SerializedName("disable_logout_for_eparking")
    var cannotLogoutDueToEParking: String? = null,

    @SerializedName("add_card_remark")
    var addCardRemark: String? = null,

    @SerializedName("add_octopus_remark")
    var addOctopusCardRemark: String? = null,

    @SerializedName("before_booking_expire")
    var beforeReservationExpired: String? = null,

    @SerializedName("extend_reservation_timeout")
    var extendReservationExpired: String? = null,

    @SerializedName("extend_reservation_button_title")
    var extendReservationNotes: String? = null,

    @SerializedName("touch_free_remark")
    var touchFreeRemark: String? = null,

    @SerializedName("redeem_free_parking_non_touch_free")
    var redeemFreeParkingNonTouchFreeRemark: String? = null,

    @SerializedName("redeem_free_parking_touch_free")
    var redeemFreeParkingTouchFreeRemark: String? = null,

    @SerializedName("touch_free_pending_review")
    var touchFreePending: String? = null,

    @SerializedName("touch_free_locked")
    var touchFreeLocked: String? = null,

    @SerializedName("redeem_free_parking_first_pop_up")
    var redeemFreeParkingConfirm: String? = null,

    @SerializedName("redeem_free_parking_second_pop_up")
    var redeemFreeParkingDayPark: String? = null,

    @SerializedName("touch_free_how_to_use")
    var touchFreeHowToUse: String? = null

) {
    // Replaces every "%name" without regard to case, so "%NAME" is filled too. A null name removes
    // the placeholder instead. For example, "Hi %Name!" with "Ann" gives "Hi Ann!", and a null
    // greeting gives null.
    fun getGreetingWithName(name: String?) = smartParkingMainGreeting?.replace(
        "%name", name ?: "", true
    )

    fun getCRSErrorMessage(errorCode: String?): String? {
        // Each listed code returns the text whose SerializedName is that same code. A null or
        // unlisted code, such as "999", falls through to crsErrorGeneral. A listed code whose own
        // text is null returns null, not the general text.
        return when (errorCode) {
            "101060" -> this.crsErrorDuplicateCarPlate
            "104006" -> this.crsErrorNoVacancy
            "104013" -> this.crsErrorNoSuitableVacancy
            "104032" -> this.crsErrorDuplicateCharger
            "104024" -> this.crsErrorNoTeslaCharger
            "104026" -> this.crsErrorNoCharger
            "104033" -> this.crsErrorNoNonElectronicVacancy
            else ->  this.crsErrorGeneral
        }
    }

    fun getReleaseAfterMessageWithTime(time: String?): String? {
        // This replace is case-sensitive, unlike the greeting, so only a lowercase "%time" is
        // filled. For example, "Released after %time" with "10:30" gives "Released after 10:30". A
        // null time removes the placeholder.
        return this.releaseAfterMessage?.replace("%time", time ?: "")
    }

    fun getReservationExpireInMessageWithTime(time: String?): String? {
        // Follows the same rule for the reservation-expiry template and returns null when the
        // server sent no text for it.
        return this.reservationExpireInMessage?.replace("%time", time ?: "")
    }

}
