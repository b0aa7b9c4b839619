/*
 * Sends analytics events to Flurry and holds the string constants used as event names and
 * parameter values. Each logging function builds a one-entry parameter map with
 * generateFlurryParam and passes it to FlurryAgent.logEvent together with an event name. A null
 * value makes every logging function return without logging anything. @JvmField and @JvmStatic let
 * Java callers use these members as plain static members.
 */
package com.dradavex.miraplace.flurry

import android.util.Pair
import com.flurry.android.FlurryAgent
import kotlin.jvm.JvmStatic

object Flurry {

    /**
     * The first element is the event name sent to Flurry, and the second is the parameter key that
     * stores the section value.
     */
    @JvmField
    val EVENT_SECTION = Pair("Section Clicked", "Section")

    /**
     * The SECTION_ and VALUE_ strings are passed as the value argument of the logging functions.
     * Some have the same text, such as SECTION_TOP_10_PRODUCTS and VALUE_TOP_10_PRODUCTS, which
     * are both "Top 10 Products".
     */
    const val SECTION_GIFT = "Gift"

    const val SECTION_TOP_10_PRODUCTS = "Top 10 Products"

    const val SECTION_HOT_OFFER = "Hot Offer"

    const val SECTION_COUPON = "Coupon"

    const val SECTION_SHOP = "Shop"

    const val SECTION_FAST_PARK = "Fast Park"

    const val SECTION_EPARKING = "e-PARKING landing"

    const val SECTION_EPARKING_ACCOUNT_BANNER = "e-PARKING my account banner"

    const val SECTION_EPARKING_HOME_BANNER = "e-PARKING homepage banner"

    const val VALUE_HOME = "Home"

    const val VALUE_TOP_10_PRODUCTS = "Top 10 Products"

    const val VALUE_HOT_OFFERS = "Hot Offers"

    const val VALUE_SHOP_DIRECTORY = "Shop Directory"

    const val VALUE_PARKING = "Parking"

    const val VALUE_MORE = "More"

    const val VALUE_FASTPARKBANNER = "FastParkBanner"

    const val VALUE_FASTPARKLANDING = "FastParkLanding"

    const val VALUE_FASTPARKINLIST = "FastParkInList"

    const val VALUE_FASTPARKPROCESSING = "FastParkProcessing"

    const val VALUE_ABOUT_MIRA_PLACE = "About Mira Place"

    const val VALUE_MY_ACCOUNT = "My Account"

    const val VALUE_SETTINGS = "Settings"

    const val SECTION_GIFTREDEMPTION = "GiftRedemption"

    const val VALUE_EPARKING_RESERVE_NOW = "Reserve now"

    const val VALUE_EPARKING_TOUCH_FREE = "Touch Free"

    const val VALUE_EPARKING_FIND_MY_CAR = "Find My Car"

    const val VALUE_EPARKING_DIRECTIONS = "Directions to Mira Place"

    const val VALUE_EPARKING_MY_PAYMENT = "My Payment"

    const val VALUE_EPARKING_COUNTING_DOWN = "Reservation countdown"

    const val VALUE_EPARKING_DURATION = "Parking duration"

    const val VALUE_EPARKING_MY_RESERVATION_COUNTDOWN = "My Reservation (Reservation countdown)"

    const val VALUE_EPARKING_MY_RESERVATION_UNLOCK = "My Reservation (Reservation unlock)"

    const val VALUE_EPARKING_EXTEND_RESERVATION = "Extend Reservation"

    const val VALUE_EPARKING_NO_RESERVATION = "No reservation"

    const val VALUE_EPARKING_MY_CAR_VAULT = "My Car Vault"

    const val VALUE_EPARKING_MY_BILL = "My Bill"

    const val VALUE_EPARKING_TNC = "Terms & Conditions"

    const val VALUE_EPARKING_WALKTHROUGH = "Walkthrough"

    /**
     * This is the general form: the pair supplies both the event name and the parameter key. So
     * logEvent(EVENT_SECTION, v) logs the same event as logSectionEvent(v).
     */
    @JvmStatic
    fun logEvent(event: Pair<String, String>, value: String?) {
        if (value != null) {
            FlurryAgent.logEvent(event.first, generateFlurryParam(event.second, value))
        }
    }

    @JvmStatic
    fun logSectionEvent(value: String?) {
        if (value != null) {
            FlurryAgent.logEvent(EVENT_SECTION.first, generateFlurryParam(EVENT_SECTION.second, value))
        }
    }

    /**
     * The section string is used directly as the event name, and value goes under the fixed key
     * "click". For example, logClickEvent("Shop", "Home") logs event "Shop" with {click=Home}.
     */
    @JvmStatic
    fun logClickEvent(section: String, value: String?) {
        if (value != null) {
            FlurryAgent.logEvent(section, generateFlurryParam("click", value))
        }
    }

    @JvmStatic
    private fun generateFlurryParam(key: String, value: String): Map<String, String> {
        return HashMap<String, String>().apply { put(key, value) }
    }
}
