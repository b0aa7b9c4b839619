package com.dradavex.miraplace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.TestServer;

/** Shared steps of the start tests: the app's state of a later start, and the main looper run until something is so. */
final class AppTest {
    private AppTest() {
    }

    static JsonObject post(String path, String type, String body) throws Exception {
        return JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.start().base() + path))
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    /** Logs the member in on a device with a new key of Gravitas, as the app does; returns the key. */
    static String login(String email, String device) throws Exception {
        String key = post("gravitas", "application/x-www-form-urlencoded", "cmd=getAuthInfo").getAsJsonObject("result").get("key").getAsString();
        post("lbms/", "application/json", "{\"command\":\"DoMemberLogin\",\"key\":\"" + key + "\",\"params\":{\"email\":\"" + email
                + "\",\"password\":\"pass12345\",\"android_id\":\"" + device + "\"}}");
        return key;
    }

    /** A new member of the test's own (first name Kay), logged in on the device; returns the key. */
    static String newMember(String email, String device) throws Exception {
        post("lbms/", "application/json", "{\"command\":\"RegisterMember\",\"key\":\"\",\"params\":{\"salutation\":\"Ms\",\"firstname\":\"Kay\","
                + "\"lastname\":\"Ho\",\"countrycode\":\"HK\",\"mobile\":\"61234567\",\"email\":\"" + email + "\",\"birth\":\"1990-01-02\",\"password\":\"pass12345\"}}");
        return login(email, device);
    }

    /** A later start on a phone of its own (Robolectric's has no ANDROID_ID): the language chosen, location asked once already, Bluetooth allowed. */
    static void laterStart(String language) {
        Preferences.setUDID(RuntimeEnvironment.getApplication(), "phone-" + System.nanoTime());
        Preferences.setLanguageSelected(RuntimeEnvironment.getApplication(), true);
        Language.changeLanguage(language, RuntimeEnvironment.getApplication());
        Preferences.setAskedLocationPermission(RuntimeEnvironment.getApplication(), true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Runs the main looper (the server answers in the background) until the condition holds, for at most 20 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("waited 20 s", done.getAsBoolean());
    }

    /** The activity that the given one started, opened as the system opens it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The titles of the tab bar, left to right. */
    static String tabs(Activity main) {
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            s.append(i == 0 ? "" : ",").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tv_tab)).getText());
        return s.toString();
    }

    /** A finger on the tab's icon. */
    static void tapTab(Activity main, int index) {
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).findViewById(R.id.iv_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
