/*
 * Opens MainActivity on the home tab in "tc" and checks what the stub server's landing data puts
 * on screen, then taps the carousel image, the dining highlight and the first top-10 item, going
 * back after each. The parking banner is driven by setting a ParkingReservation on MiraApplication
 * and sending the "parking_reservation_updated" local broadcast, and a settle follows so the home
 * screen redraws. The second test pauses the activity, reloads the landing data and checks that
 * the top-product timer is only created once the activity resumes.
 */
package com.dradavex.miraplace.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.Screens;
import com.dradavex.miraplace.fragment.more.TopProductDetailFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferDetailFragment;
import com.dradavex.miraplace.model.ParkingReservation;
import com.dradavex.miraplace.viewpager.IconIndicator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** Home: the landing page's carousel, highlights, top-10 strip and parking banner from the server, each opening its detail. */
@RunWith(ServerTestRunner.class)
public class HomeFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void landingShowsTheServersItemsAndOpensThem() {
        MainActivity activity = Screens.open("tc", 0);
        View home = Screens.top(activity).getView();
        assertEquals(3, ((IconIndicator) home.findViewById(R.id.icon_indicator)).getChildCount()); // one icon per promotion
        assertTrue(Screens.text(home).contains("智能泊車"));

        // The pattern is used with Locale.US so the digits in the reservation's date strings are
        // always ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ParkingReservation r = new ParkingReservation();
        r.setPaymentReference("P1");
        // The end time is 10 minutes plus 500 ms ahead. Real time passes while settling, so the
        // countdown may read 00:10:00 or already 00:09:5x, which is why the check below accepts
        // either.
        r.setReserveEndDatetime(f.format(new Date(System.currentTimeMillis() + 10 * 60_000 + 500)));
        MiraApplication.setParkingReservation(r);
        MyLocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("parking_reservation_updated"));
        Screens.settle();
        // With no enter time set yet, the reservation is expected to show the out-of-lot banner.
        assertTrue(home.findViewById(R.id.ll_home_smart_parking_out_lot).isShown());
        assertTrue(Screens.text(home), Screens.text(home).contains("00:10:00") || Screens.text(home).contains("00:09:5"));
        long now = System.currentTimeMillis();
        r.setSystemTime(f.format(new Date(now)));
        // With the system time now and the entry 3,600,000 ms earlier, the elapsed time is one
        // hour, shown as 01:00:0x, and the banner switches to the in-lot view.
        r.setEnterTime(f.format(new Date(now - 3_600_000)));
        MyLocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("parking_reservation_updated"));
        Screens.settle();
        assertTrue(home.findViewById(R.id.ll_home_smart_parking_in_lot).isShown());
        assertTrue(Screens.text(home).contains("01:00:0"));
        // Putting an empty reservation back leaves no active reservation on MiraApplication for
        // the rest of the run.
        MiraApplication.setParkingReservation(new ParkingReservation());

        home.findViewById(R.id.iv_image).performClick();
        Screens.settle();
        assertTrue(Screens.top(activity) instanceof SpecialOfferDetailFragment);
        activity.onBackPressed();
        Screens.settle();
        // After going back, the home view is looked up again rather than reusing the View found
        // earlier.
        home = Screens.top(activity).getView();
        home.findViewById(R.id.iv_landing_dining).performClick();
        Screens.settle();
        assertTrue(Screens.text(Screens.top(activity)).contains("海港咖啡")); // the dining highlight: Harbour Cafe's offer
        activity.onBackPressed();
        Screens.settle();
        RecyclerView strip = Screens.top(activity).getView().findViewById(R.id.recyclerview);
        // The first item of the top-10 strip is clicked through its inner container, the view the
        // click is attached to.
        View item = strip.getChildAt(0).findViewById(R.id.rl_item_container);
        item.performClick();
        Screens.settle();
        assertTrue(Screens.top(activity) instanceof TopProductDetailFragment);
        assertTrue(Screens.text(Screens.top(activity)).contains("likes"));
    }

    @Test
    public void landingLoadedWhilePausedScrollsItsTopProductsOnlyOnceResumed() {
        Language.changeLanguage("tc", RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.settle();
        // The cast gives access to getLandingItems and the topProductTimer field, which the test
        // reads directly.
        HomeFragment home = (HomeFragment) Screens.top(app.get());
        app.pause(); // the app goes to the background
        home.getLandingItems(); // and the landing page is loaded (again) while it is there
        Screens.settle();
        assertEquals(3, ((IconIndicator) home.getView().findViewById(R.id.icon_indicator)).getChildCount());
        // A reload while paused still fills the carousel (three icons) but must not start the
        // top-product timer.
        assertNull(home.topProductTimer);

        app.resume();
        assertNotNull(home.topProductTimer);
        app.pause();
    }
}
