/*
 * Runs three reservation paths against the stub CRS page. A booking made with the member's token
 * reaches the SDK once the car is in the lot and navigation starts; the scheduled alarm then sets
 * the warning flag and posts a notification naming the bay, and PopUpActivity shows a dialog.
 * Confirming the locker-down dialog records LockerOff for the reserved locker on the server. The
 * reassigned notice shows a dialog and speaks its text. The tests that book cancel the reservation
 * before closing, as the server and its state are shared by every test class.
 */
package com.valbevel.pcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.module.R;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.NSEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubserver.ServerTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** The member's CRS reservation in the SDK: the warning alarm (pop-up and notification); the locker lowered on arrival; the reassigned notice. */
@RunWith(ServerTestRunner.class)
public class ReservationPopUpTest {

    /**
     * Posts a form-encoded body to the stub server's CRS page and returns the raw response text.
     * The page name selects the operation, here reserve_set or reserve_cancel, and callers parse
     * the JSON themselves; network errors propagate as exceptions.
     */
    static String crs(String page, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8390/crs/app.php?page=" + page))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void warningAlarmOpensThePopUpAndTheNotification() throws Exception {
        SdkHost host = new SdkHost();
        Valbevel sdk = host.start("M1000001");
        String token = SdkHost.server().store.crsToken("M1000001");
        // reserve_set answers with response.reserve_data, whose device_id, space_name, reserve_id
        // and locker_ip the test compares against later.
        JsonObject booked = JsonParser.parseString(crs("reserve_set", "access_token=" + token + "&lan=EN&carPlate=AB1234&specialNeed="))
                .getAsJsonObject().getAsJsonObject("response").getAsJsonObject("reserve_data");
        PreferencesDao prefs = new PreferencesDao(host.activity);

        assertEquals("", sdk.setCarPositionState(NSEnum.InLot.getVal()));
        assertEquals("", sdk.startIndoorNavigation());
        // The SDK fetches the reservation asynchronously after navigation starts, so the test
        // waits until the enter-reserve data is stored before comparing it.
        SdkHost.idle(10, () -> !prefs.getEnterReserveData().isEmpty());
        assertEquals(booked.get("device_id").getAsString(), JsonParser.parseString(prefs.getEnterReserveData()).getAsJsonObject().get("device_id").getAsString());
        // startIndoorNavigation must also have launched NavergationActivity.
        assertEquals(NavergationActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());

        // reserve.tips.time later the alarm goes off: the warning pop-up and the notification.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE));
        // The reservation leaves a scheduled alarm; sending its PendingIntent here delivers it
        // without waiting out the real delay.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        SdkHost.idle(3, () -> prefs.getIsReserveWarning());
        assertTrue(prefs.getIsReserveWarning());
        // Only the first posted notification is checked, and its text must name the booked space.
        Notification note = shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(shadowOf(note).getContentText().toString().contains(booked.get("space_name").getAsString()));
        // Robolectric only records the started intent, so the test builds PopUpActivity from that
        // intent itself for its dialog to appear.
        Robolectric.buildActivity(PopUpActivity.class, shadowOf(host.activity.getApplication()).getNextStartedActivity()).setup().get();
        SdkHost.idle(2, () -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog());

        // Cancelling frees the bay on the shared server so a later test can book it again.
        crs("reserve_cancel", "access_token=" + token + "&lan=EN&reserve_id=" + booked.get("reserve_id").getAsString());
        sdk.close();
    }

    @Test
    public void lockerDownOnArrivalAtTheReservedBay() throws Exception {
        SdkHost host = new SdkHost();
        Valbevel sdk = host.start("M1000001");
        String token = SdkHost.server().store.crsToken("M1000001");
        JsonObject booked = JsonParser.parseString(crs("reserve_set", "access_token=" + token + "&lan=EN&carPlate=AB1234&specialNeed="))
                .getAsJsonObject().getAsJsonObject("response").getAsJsonObject("reserve_data");
        PreferencesDao prefs = new PreferencesDao(host.activity);
        assertEquals("", sdk.setCarPositionState(NSEnum.InLot.getVal()));
        sdk.startIndoorNavigation();
        SdkHost.idle(10, () -> !prefs.getEnterReserveData().isEmpty());
        // After the NAVERGATION_START broadcast, idle runs for a full second because its condition
        // is never true, letting the main looper handle it before the locker request.
        host.activity.sendBroadcast(new Intent(BroadcastAction.AppAction.NAVERGATION_START.getVal()));
        SdkHost.idle(1, () -> false);

        // At the bay's sentinel the service asks to lower the locker (ToolUtils.handleLockerDown); the member confirms.
        com.valbevel.tools.ToolUtils.handleLockerDown(host.activity, false, "L");
        Robolectric.buildActivity(PopUpActivity.class, shadowOf(host.activity.getApplication()).getNextStartedActivity()).setup();
        SdkHost.idle(2, () -> ShadowDialog.getLatestDialog() != null);
        // Clicking the dialog's button frame confirms the lowering; the result appears in the
        // server's lockers object, keyed by locker IP.
        ShadowDialog.getLatestDialog().findViewById(R.id.LD_RL_LL_BtnFrame_LL).performClick();
        JsonObject lockers = SdkHost.server().store.data("garage").getAsJsonObject().getAsJsonObject("lockers");
        // The key appears only once the SDK's request reaches the server, so the wait runs until
        // the reserved locker's IP is present.
        SdkHost.idle(10, () -> lockers.has(booked.get("locker_ip").getAsString()));
        assertEquals("LockerOff", lockers.get(booked.get("locker_ip").getAsString()).getAsString());
        assertTrue(prefs.getIsLockerDown());
        crs("reserve_cancel", "access_token=" + token + "&lan=EN&reserve_id=" + booked.get("reserve_id").getAsString());
        sdk.close();
    }

    @Test
    public void reservationReassignedNotice() throws Exception {
        SdkHost host = new SdkHost();
        // Only build is used here, so unlike start no BluetoothService or AsyncDataService is
        // bound.
        Valbevel sdk = host.build("M1000001");
        // The spoken text is compared with a string resource read through the activity, so the
        // language must be set before the notice opens.
        sdk.setLanguage("EN");
        // The reserved bay reported under repair: the service opens the notice (ToolUtils.openAssignedReserve).
        com.valbevel.tools.ToolUtils.openAssignedReserve("", false);
        Robolectric.buildActivity(PopUpActivity.class, shadowOf(host.activity.getApplication()).getNextStartedActivity()).setup();
        SdkHost.idle(2, () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The last TextToSpeech instance the shadow tracks must have spoken the reserve-change
        // string.
        assertEquals(host.activity.getString(R.string.valbevel_reserve_change), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        sdk.close();
    }
}
