/*
 * Holds device and system figures in static fields for other code to fill and read, and derives
 * every back-end and web page address from one base URL read once when the class loads.
 * readBaseUrl loads base.url from server.properties on the classpath and makes it end in a slash,
 * so the getters can simply append paths. getTitleAndLink joins the two sides: it maps a webview
 * key to a title from Language and to the page for the given language code.
 */
package com.dradavex.miraplace;

import android.content.Context;
import android.util.Pair;

import java.io.InputStream;
import java.util.Properties;

/**
 * Screen and system figures (set by Utility.initialConfiguration) and the back-end and page URLs,
 * all built from the one setting base.url of the classpath resource server.properties.
 */
public class Configure {
    public static float SCREEN_DENSITY = 1f;
    public static int SCREEN_WIDTH, SCREEN_HEIGHT, SCREEN_DPI, SYSTEM_API_LEVEL;
    public static String SYSTEM_SDK_VERSION, SYSTEM_DEVICE_NAME, SYSTEM_APP_NAME, SYSTEM_PACKAGE_NAME, SYSTEM_APP_VERSION;
    public static int glMaxSize = 2048;
    public static boolean tempDisableFragmentAnimations = false;

    /**
     * Must stay above smartParkingTncUrl: static fields initialise in textual order, so if this
     * came later that URL would begin with "null".
     */
    static final String BASE_URL = readBaseUrl();

    public static String smartParkingTncUrl = BASE_URL + "pages/smart_parking_tnc.html";

    private static String readBaseUrl() {
        Properties p = new Properties();
        // A missing resource hands null to load, which throws; that and any read error are caught,
        // leaving p empty so the default below applies.
        try (InputStream in = Configure.class.getClassLoader().getResourceAsStream("server.properties")) {
            p.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = p.getProperty("base.url", "http://127.0.0.1:8390/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** Posted to as is by ConnectionManager; Retrofit adds the trailing slash. */
    public static String getGravitasApi() { return BASE_URL + "gravitas"; }
    public static String getMiramarApi() { return BASE_URL + "lbms/"; }
    public static String getMiramarReceipUploadApi() { return BASE_URL + "receipt/"; }
    public static String getCRSApiEndPoint() { return BASE_URL + "crs/"; }
    public static String getPGSApiEndPoint() { return BASE_URL + "pgs/"; }

    /**
     * Example: page("tc", "privacy") gives BASE_URL + "pages/tc/privacy.html"; lang is inserted as
     * given, with no check.
     */
    private static String page(String lang, String name) {
        return BASE_URL + "pages/" + lang + "/" + name + ".html";
    }

    public static String getTnC(String lang) { return page(lang, "tnc"); }
    public static String getTnCMemberShip(String lang) { return page(lang, "membership_tnc"); }
    public static String getPrivacy(String lang) { return page(lang, "privacy"); }
    public static String getDisclaimer(String lang) { return page(lang, "disclaimer"); }
    public static String getFAQ(String lang) { return page(lang, "faq"); }
    public static String getAboutMira(String lang) { return page(lang, "about"); }
    public static String getMiraParking(String lang) { return page(lang, "parking"); }
    public static String getMiraParkingRate(String lang) { return page(lang, "parking_rate"); }
    /**
     * Returns the field, which is public and not final, so it reflects any later assignment; it
     * takes no language code.
     */
    public static String getSmartParkingTncUrl() { return smartParkingTncUrl; }

    /** Title and page of a miraplace://webview key, or null for an unknown key. */
    public static Pair<String, String> getTitleAndLink(Context context, String lang, String key) {
        // Lowercasing lets "ParkingRate" match "parkingrate"; a null key throws
        // NullPointerException, and an unknown key gives null, which callers have to handle.
        switch (key.toLowerCase()) {
            case "about": return new Pair<>(Language.getString("webview_title_about_mira", context), getAboutMira(lang));
            case "parking": return new Pair<>(Language.getString("webview_title_parking", context), getMiraParking(lang));
            case "parkingrate": return new Pair<>(Language.getString("webview_title_parking", context), getMiraParkingRate(lang));
            case "tnc": return new Pair<>(Language.getString("settings_tnc", context), getTnC(lang));
            case "membershiptnc": return new Pair<>(Language.getString("settings_tnc", context), getTnCMemberShip(lang));
            case "privacy": return new Pair<>(Language.getString("settings_privacy", context), getPrivacy(lang));
            case "disclaimer": return new Pair<>(Language.getString("settings_disclaimer", context), getDisclaimer(lang));
            case "faq": return new Pair<>(Language.getString("settings_faq", context), getFAQ(lang));
            default: return null;
        }
    }
}
