/*
 * Checks that a reservation near its extension deadline makes the app post a reminder
 * notification, and that the notification's intent opens the extend-reservation screen. The test
 * first waits for the reservation id and the timer's maximum hours to reach MiraApplication. It
 * then reads the NotificationManager held by SmartParkNotification and looks the reminder up by id
 * 9898.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.SmartParkNotification;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingExtendReservationFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;

/** The extend-reservation reminder: posted shortly before the extension deadline; its tap opens the extension. */
@RunWith(ServerTestRunner.class)
public class ReminderTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    @Test
    public void reminderTapOpensTheExtension() throws Exception {
        String email = member("remind", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77007001\","
                + "\"cars\": [{\"carPlate\": \"REM1\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"}]}");
        reservation("remind", "REM1", 20); // the extension closes 15 minutes before the end: remind now
        MainActivity main = login(email);
        openDashboard(main);
        // Both the reservation id and a maximum of 3 hours must be in the app state before the
        // notification is looked for.
        await(() -> "R-EP-remind".equals(MiraApplication.getParkingReservation().getReserveId())
                && MiraApplication.getParkingTimerInfo().getMaxHour() == 3);

        // the manager of the app that SmartParkNotification (made once for the process) posts through
        NotificationManager manager = (NotificationManager) field(SmartParkNotification.INSTANCE, "notificationManager");
        // 9898 is the id the reminder is looked up under; the await polls until a notification
        // with that id exists.
        await(() -> shadowOf(manager).getNotification(9898) != null);
        Notification reminder = shadowOf(manager).getNotification(9898);
        assertEquals("Your reservation expires soon.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intent behind the content PendingIntent is passed straight to onNewIntent of
        // the running MainActivity, in place of a tap on the notification.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        main.onNewIntent(tap);
        await(() -> top(main) instanceof ParkingExtendReservationFragment);
    }
}
