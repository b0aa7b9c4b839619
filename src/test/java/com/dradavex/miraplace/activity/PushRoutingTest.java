/*
 * Feeds a data message into the Firebase service, takes the intent behind the posted notification,
 * and opens MainActivity with it. It then checks the selected tab and the root screen. The gate-in
 * case builds the redirect extra by hand instead. Each test first sets a later start in English.
 */
package com.dradavex.miraplace.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.firebase.MyFirebaseMessagingService;
import com.dradavex.miraplace.fragment.member.smartparking.SmartParkingMainFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferDetailFragment;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** A push message's notification opens MainActivity, which routes by the extras: an offer's detail, e-parking. */
@RunWith(ServerTestRunner.class)
public class PushRoutingTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void start() {
        AppTest.laterStart("en");
    }

    @Test
    public void aPushedOfferOpensItsDetailOnTheOffersTab() throws Exception {
        Bundle data = new Bundle();
        data.putString("Notice", "Urban Wear sale");
        data.putString("promotion_id", "2");
        // The RemoteMessage is built from a plain Bundle, so the service finds the notice text and
        // the promotion id among the data keys.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Notification n = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        assertEquals("Urban Wear sale", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // shadowOf on the PendingIntent gives the Intent it wraps, which then opens MainActivity
        // the way a tap would.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // The detail fragment can appear before its title arrives from the server, so the wait
        // also needs a non-empty title.
        AppTest.until(() -> MainActivityTabsTest.root(main) instanceof SpecialOfferDetailFragment
                && ((TextView) main.findViewById(R.id.tv_special_offer_detail_title)).length() > 0);
        // Index 1 is the Offers tab, following the tab order checked in MainActivityTabsTest.
        assertEquals(1, ((FragmentTabHost) main.findViewById(R.id.tab_host)).getCurrentTab());
        assertEquals("Urban Wear\n城市衣著", ((TextView) main.findViewById(R.id.tv_special_offer_detail_title)).getText().toString());
    }

    @Test
    public void aGateInNotificationOpensEParkingOnMyAccount() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification_redirect_key", "gate_in")).setup().get();
        // Advances the main looper half a second so the work posted during start, including the
        // redirect, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Index 2 is the My Account tab.
        assertEquals(2, ((FragmentTabHost) main.findViewById(R.id.tab_host)).getCurrentTab());
        assertEquals(SmartParkingMainFragment.class, MainActivityTabsTest.root(main).getClass());
    }
}
