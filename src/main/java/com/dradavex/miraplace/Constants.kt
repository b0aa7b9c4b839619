/*
 * Holds app-wide keys and codes: request codes for activity results, permission request codes,
 * intent extra keys, language codes, dialog codes, broadcast actions, and notification keys, IDs
 * and channel IDs. Each sender and receiver of an intent, result or broadcast must use the same
 * value from here.
 */
package com.dradavex.miraplace

object Constants {

    // =================== request code ===================
    const val REQUEST_SELECT_CAR = 1001
    /**
     * Request codes count upward from 1001 and are all distinct, so a result handler can tell
     * which launch a result belongs to.
     */
    const val REQUEST_EDIT_CAR = 1002
    const val REQUEST_EDIT_CARD = 1003
    const val REQUEST_PARKING_RESERVATION_GOOGLE_PAY = 1004
    const val REQUEST_CHECK_LOCATION_SETTINGS = 1005
    const val REQUEST_CAMERA = 1006
    const val REQUEST_CAMERA_CAPTURE = 1007
    const val REQUEST_CAMERA_V2 = 1008

    // =================== permission code ===================
    const val CAMERA_PERMISSION_CODE = 3001
    /**
     * Permission codes use the 3000 range, apart from the 1000-range request codes and the
     * 4000-range dialog codes.
     */
    const val STORAGE_PERMISSION_CODE = 3002
    const val LOCATION_PERMISSION_CODE = 3003
    const val READ_STORAGE_PERMISSION_CODE = 3004
    const val BLUETOOTH_PERMISSION_CODE = 3005

    // =================== intent extra ===================
    const val INTENT_PASSWORD = "password"
    const val INTENT_EMAIL = "email"
    const val INTENT_URL = "url"
    /**
     * PICK_IMAGE and BEACON_FOREGROUND_ID are Int codes, not extra keys, despite sitting in this
     * group.
     */
    const val PICK_IMAGE = 1235
    const val BEACON_FOREGROUND_ID = 1234

    /**
     * Extra names for a car's plate, model, brand and default flag; the sending and receiving
     * screens must use the same key.
     */
    const val INTENT_CAR_PLATE_NUMBER = "car_plate_number"
    const val INTENT_CAR_MODEL = "car_model"
    const val INTENT_CAR_BRAND = "car_brand"
    const val INTENT_IS_DEFAULT_CAR = "is_default_car"

    const val INTENT_IS_INNER_PARKING = "is_inner_parking"
    const val NOTIFICATION_CONTENT = "notification_content"

    /**
     * Each credit card key is a distinct string, so all card fields can travel in one Intent
     * without overwriting each other.
     */
    const val INTENT_CREDIT_CARD_NUMBER = "credit_card_number"
    const val INTENT_CREDIT_CARD_EXPIRY_DATE = "credit_card_expiry_date"
    const val INTENT_CREDIT_CARD_TYPE = "credit_card_type"
    const val INTENT_CREDIT_CARD_IS_DEFAULT = "credit_card_is_default"
    const val INTENT_CAN_CREDIT_CARD_BE_DELETED = "can_credit_card_be_deleted"
    const val INTENT_CREDIT_CARD_TOKEN = "credit_card_token"
    const val INTENT_CREDIT_CARD_TOKEN_ID = "credit_card_token_id"

    // =================== language ===================
    const val LANGUAGE_EN = "en"
    const val LANGUAGE_TC = "tc"
    const val LANGUAGE_SC = "sc"

    // =================== dialog code ===================
    const val DIALOG_CREDIT_CARD_EXPIRY_DATE = 4001
    const val DIALOG_TOUCH_FREE_PAYMENT = 4002

    // =================== dialog parameter ===================
    const val INTENT_SHOW_DONT_SHOW_AGAIN_IN_SMART_PARKING_TUTORIAL = "show_dont_show_again"

    // =================== broadcast ===================
    const val BROADCAST_SCANNING_START = "scanning_start"
    /**
     * A receiver only gets a broadcast whose action equals its filter's string exactly, so
     * changing one of these values affects senders and receivers alike.
     */
    const val BROADCAST_SCANNING_STOP = "scanning_stop"
    const val BROADCAST_REGISTER_DEVICE_FINISH = "register_device_finish"
    const val BROADCAST_PARKING_RESERVATION_UPDATED = "parking_reservation_updated"
    const val BROADCAST_PARKING_RESERVATION_UNLOCK_TIMED_OUT =
        "parking_reservation_unlock_timed_out"
    const val BROADCAST_PARKING_TOUCH_FREE_GATE_OUT = "parking_touch_free_gate_out"
    const val BROADCAST_PARKING_FIND_MY_CAR_DISMISS = "parking_find_my_car_dismiss"
    const val BROADCAST_NEED_LOCATION_AND_BLUETOOTH = "need_location_and_bluetooth"
    const val BROADCAST_LANGUAGE_CHANGE = "broadcast_language_change"
    const val BROADCAST_MEMBER_LOGOUT = "broadcast_being_logged_out"
    const val BROADCAST_FAST_PARK_STATUS_UPDATE = "broadcast_fast_park_status_update"
    const val BROADCAST_IMAGE_CAPTURE = "broadcast_image_capture"
    const val BROADCAST_CLICKED_GATE_IN_NOTIFICATION = "clicked_gate_in_notification"
    const val BROADCAST_PARKING_RESERVATION_SESSION_EXPIRED =
        "parking_reservation_session_expired"
    const val BROADCAST_CRS_TOKEN_UPDATE = "broadcast_crs_token_update"

    // =================== notification ===================
    const val NOTIFICATION_REDIRECT_KEY = "notification_redirect_key"
    const val NOTIFICATION_REDIRECT_GATE_IN = "gate_in"
    const val NOTIFICATION_REDIRECT_EXTEND_RESERVATION_EXPIRED = "extend_smart_park_expired"
    /**
     * As a notification ID, posting again with the same number replaces the earlier notification
     * instead of adding another.
     */
    const val NOTIFICATION_EXTEND_RESERVATION_EXPIRED_ID = 9898

    /**
     * A notification posted to a channel ID that was never created is not shown on devices that
     * use channels, so these must match the IDs used when the channels are created.
     */
    const val GEOFENCE_NOTIFICATION_CHANNEL_ID = "geofence_notification_channel_id"
    const val GENERAL_NOTIFICATION_CHANNEL_ID = "general_notification_channel_id"
    const val PARKING_BEACON_NOTIFICATION_CHANNEL_ID = "parking_beacon_notification_channel_id"
}
