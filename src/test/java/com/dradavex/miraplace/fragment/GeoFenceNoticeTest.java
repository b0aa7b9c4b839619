/*
 * Feeds hand-built geofence transition intents straight into the transition receiver and counts
 * what the NotificationManager shadow has posted. Notifications pile up over the whole test, so
 * each count is a running total: 0 after an EXIT, 1 after the first ENTER, still 1 after a second
 * ENTER, and 2 once the stored last-push time is moved back past 12 hours. The language is set to
 * "tc" before fencing starts and put back to "en" at the end.
 */
package com.dradavex.miraplace.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.geofence.GeoFenceManager;
import com.dradavex.miraplace.geofence.GeoFenceTransitionsReceiver;
import com.google.android.gms.location.Geofence;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** The mall geofence: an ENTER event shows the server's notice, at most once in 12 hours; EXIT shows nothing. */
@RunWith(ServerTestRunner.class)
public class GeoFenceNoticeTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Returns every notification posted so far, not only those from this delivery, because the
     * shadow keeps all earlier ones.
     */
    private static List<Notification> deliver(Application app, int transition) {
        // The built Geofence is cast to Parcelable so it can be written into the parcel, and
        // marshall() then gives the raw bytes the list extra carries, one entry per fence.
        Parcel p = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("mira_plaza").setCircularRegion(22.3005, 114.1747, 1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()).writeToParcel(p, 0);
        // The transition code and the marshalled fence go under the extra keys the location
        // library reads, so the receiver can parse this intent as it would a real geofence event.
        Intent i = new Intent(app, GeoFenceTransitionsReceiver.class).putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(List.of(p.marshall())));
        // Calling onReceive directly runs the receiver on the test thread, and anything it posts
        // to the main looper waits for settle.
        new GeoFenceTransitionsReceiver().onReceive(app, i);
        // Settling runs the looper until no socket has been busy for five steps, which gives the
        // notice's server fetch time to finish before the notifications are read.
        Screens.settle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void enterShowsTheNoticeAtMostOnceIn12Hours() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Language.changeLanguage("tc", app);
        GeoFenceManager.INSTANCE.startFencing();

        // EXIT comes first, before any ENTER has set a last-push time, so a zero here shows that
        // EXIT posts nothing by itself.
        assertEquals(0, deliver(app, Geofence.GEOFENCE_TRANSITION_EXIT).size());
        List<Notification> shown = deliver(app, Geofence.GEOFENCE_TRANSITION_ENTER);
        assertEquals(1, shown.size());
        assertEquals("歡迎光臨MiraPlace", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("立即查看今日優惠。", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        assertEquals(1, deliver(app, Geofence.GEOFENCE_TRANSITION_ENTER).size()); // within 12 hours: no second notice
        // Sets the last push to 43,200,000 ms (12 hours) plus 60,000 ms before now, one minute
        // past the window, so the next ENTER posts a second notice.
        Preferences.setLastGeoFencePushTime(app, System.currentTimeMillis() - 12 * 3600_000L - 60_000);
        assertEquals(2, deliver(app, Geofence.GEOFENCE_TRANSITION_ENTER).size());
        Language.changeLanguage("en", app);
    }
}
