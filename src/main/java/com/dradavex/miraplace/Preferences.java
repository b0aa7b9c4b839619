/*
 * Reads and writes the app's settings and session values in one private SharedPreferences file,
 * with one getter and setter per key. Every public accessor goes through a typed helper that fixes
 * the value for an unset key: "" for strings, false for flags, 0 for longs and ints. Writes use
 * apply(), so a later read in the process sees the new value at once while the disk write happens
 * in the background. getLanguage is the one reader that skips these helpers, so that Language can
 * supply its own default code.
 */
package com.dradavex.miraplace;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and session values (SharedPreferences). String getters never return
 * null: an unset value reads as "".
 */
public class Preferences {
    /**
     * The file name on disk; changing it, or any key string below, makes previously stored values
     * unreachable, and everything then reads as unset.
     */
    private static final String NAME = "mira_preferences";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // The "" default covers a key never written or since removed; the null check keeps the
        // never-null promise even if getString yields null.
        String value = prefs(context).getString(key, "");
        return value == null ? "" : value;
    }

    private static void putString(Context context, String key, String value) {
        // Android treats putString(key, null) as removing the key, so a null setter argument
        // clears the value and the next read returns "".
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key) {
        // Flags never set read as false, so each one below starts off until something sets it.
        return prefs(context).getBoolean(key, false);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static long getLong(Context context, String key) {
        // Unset longs read 0L, so the two stored times below are 0 until first written.
        return prefs(context).getLong(key, 0L);
    }

    private static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    private static int getInt(Context context, String key) {
        // Unset ints read 0, the starting value of the request code and notification ID below.
        return prefs(context).getInt(key, 0);
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Reads "" until setUDID has stored a value.
     */
    public static String getUDID(Context context) { return getString(context, "udid"); }
    public static void setUDID(Context context, String value) { putString(context, "udid", value); }

    /** The Gravitas session key; "" when none (setAuthKey(ctx, null) clears it). */
    public static String getAuthKey(Context context) { return getString(context, "auth_key"); }
    public static void setAuthKey(Context context, String value) { putString(context, "auth_key", value); }

    /**
     * Each token reads "" when absent, never null, so an isEmpty check is enough to test for one.
     */
    public static String getCRSToken(Context context) { return getString(context, "crs_token"); }
    public static void setCRSToken(Context context, String value) { putString(context, "crs_token", value); }

    public static String getPushToken(Context context) { return getString(context, "push_token"); }
    public static void setPushToken(Context context, String value) { putString(context, "push_token", value); }

    /**
     * The last-entered values are plain strings kept across launches; "" means nothing has been
     * stored yet.
     */
    public static String getLastEnteredCarPlateNumber(Context context) { return getString(context, "last_entered_car_plate"); }
    public static void setLastEnteredCarPlateNumber(Context context, String value) { putString(context, "last_entered_car_plate", value); }

    public static String getLastEnteredReserveID(Context context) { return getString(context, "last_entered_reserve_id"); }
    public static void setLastEnteredReserveID(Context context, String value) { putString(context, "last_entered_reserve_id", value); }

    public static String getLastPushedExpiredSoonReserveID(Context context) { return getString(context, "last_pushed_expired_soon_reserve_id"); }
    public static void setLastPushedExpiredSoonReserveID(Context context, String value) { putString(context, "last_pushed_expired_soon_reserve_id", value); }

    /**
     * Kept on disk, so a pending push-token update survives a restart until it is set to false.
     */
    public static boolean getNeedUpdatePushToken(Context context) { return getBoolean(context, "need_update_push_token"); }
    public static void setNeedUpdatePushToken(Context context, boolean value) { putBoolean(context, "need_update_push_token", value); }

    /**
     * logged_in is stored apart from auth_key; each is written by its own setter and nothing here
     * keeps the two in step.
     */
    public static boolean getLoggedIn(Context context) { return getBoolean(context, "logged_in"); }
    public static void setLoggedIn(Context context, boolean value) { putBoolean(context, "logged_in", value); }

    public static boolean getForceChangePWD(Context context) { return getBoolean(context, "force_change_pwd"); }
    public static void setForceChangePWD(Context context, boolean value) { putBoolean(context, "force_change_pwd", value); }

    public static boolean getAskedLocationPermission(Context context) { return getBoolean(context, "asked_location_permission"); }
    public static void setAskedLocationPermission(Context context, boolean value) { putBoolean(context, "asked_location_permission", value); }

    public static boolean getDontAskLocationAndBlueTooth(Context context) { return getBoolean(context, "dont_ask_location_and_bluetooth"); }
    public static void setDontAskLocationAndBlueTooth(Context context, boolean value) { putBoolean(context, "dont_ask_location_and_bluetooth", value); }

    public static boolean getIsParkUsingTouchFree(Context context) { return getBoolean(context, "is_park_using_touch_free"); }
    public static void setIsParkUsingTouchFree(Context context, boolean value) { putBoolean(context, "is_park_using_touch_free", value); }

    public static boolean getGoToExtendReservation(Context context) { return getBoolean(context, "go_to_extend_reservation"); }
    public static void setGoToExtendReservation(Context context, boolean value) { putBoolean(context, "go_to_extend_reservation", value); }

    public static boolean getDontShowSmartParkingTutorial(Context context) { return getBoolean(context, "dont_show_smart_parking_tutorial"); }
    public static void setDontShowSmartParkingTutorial(Context context, boolean value) { putBoolean(context, "dont_show_smart_parking_tutorial", value); }

    public static boolean getLanguageSelected(Context context) { return getBoolean(context, "language_selected"); }
    public static void setLanguageSelected(Context context, boolean value) { putBoolean(context, "language_selected", value); }

    public static void setHasLaunchedIndoorNavigation(Context context, boolean value) { putBoolean(context, "has_launched_indoor_navigation", value); }

    /**
     * Both are stored as longs with a 0L default; the unit is whatever the caller writes.
     */
    public static long getLastGeoFencePushTime(Context context) { return getLong(context, "last_geofence_push_time"); }
    public static void setLastGeoFencePushTime(Context context, long value) { putLong(context, "last_geofence_push_time", value); }

    public static long getLastTimeShowGateInNotification(Context context) { return getLong(context, "last_time_show_gate_in_notification"); }
    public static void setLastTimeShowGateInNotification(Context context, long value) { putLong(context, "last_time_show_gate_in_notification", value); }

    /**
     * Stored as a plain int; reading and writing are separate calls, with no atomic increment
     * here.
     */
    public static int getPendingIntentRequestCode(Context context) { return getInt(context, "pending_intent_request_code"); }
    public static void setPendingIntentRequestCode(Context context, int value) { putInt(context, "pending_intent_request_code", value); }

    public static int getGCMNotificationID(Context context) { return getInt(context, "gcm_notification_id"); }
    public static void setGCMNotificationID(Context context, int value) { putInt(context, "gcm_notification_id", value); }

    /** Language code chosen by the user ("en", "tc", "sc"); used by Language. */
    static String getLanguage(Context context, String defaultValue) { return prefs(context).getString("language", defaultValue); }
    /**
     * Going through putString means a null code removes the key, after which getLanguage returns
     * the caller's default, "en" when called from Language.
     */
    static void setLanguage(Context context, String value) { putString(context, "language", value); }
}
