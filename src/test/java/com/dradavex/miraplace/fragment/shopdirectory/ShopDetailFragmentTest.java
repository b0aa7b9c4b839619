/*
 * Checks the shop detail reached from the directory's dining tab by tapping the first hot shop.
 * The first test reads the shop's facts and top products, then follows three paths: the floor plan
 * to ImageViewerActivity with the pin's position, the first coupon row to GiftDetailFragment, and
 * back then the hot offer to SpecialOfferDetailFragment. The second test builds the activity
 * itself so it can pause and resume it. It checks that the detail's scrollTimer, readable because
 * the test shares its package, stays null while paused and is set only once the activity resumes.
 */
package com.dradavex.miraplace.fragment.shopdirectory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.ImageViewerActivity;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.Screens;
import com.dradavex.miraplace.fragment.member.GiftDetailFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferDetailFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** Shop detail, opened from a hot shop: its facts, floor plan (to the image viewer at the pin), top products, hot offers, coupons (to their detail). */
@RunWith(ServerTestRunner.class)
public class ShopDetailFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void hotShopOpensItsDetail() {
        MainActivity activity = Screens.open("en", 3);
        View directory = Screens.top(activity).getView();
        directory.findViewById(R.id.tv_tab_dining).performClick();
        Screens.settle();
        ((RecyclerView) directory.findViewById(R.id.recyclerview)).getChildAt(0).findViewById(R.id.rl_item_container).performClick();
        Screens.settle();
        View detail = Screens.top(activity).getView();
        String shown = Screens.text(detail);
        // The first entry holds both shop names on two lines, so the newline belongs to the
        // expected text. Each failure message carries the whole screen text.
        for (String s : new String[]{"Harbour Cafe\n海港咖啡", "08:00 - 22:00", "2311 0001", "Shop G01, G/F", "By the main entrance.", "Harbour Cafe free coffee"})
            assertTrue(s + " in " + shown, shown.contains(s));
        assertTrue(((RecyclerView) detail.findViewById(R.id.recyclerview)).getAdapter().getItemCount() > 0); // top products

        ImageView plan = detail.findViewById(R.id.iv_shop_detail_floorplan);
        assertNotNull(plan.getDrawable());
        plan.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The pin's position reaches the viewer as the int array extra "location", here x 120 and
        // y 420.
        assertArrayEquals(new int[]{120, 420}, viewer.getIntArrayExtra("location"));
        // Robolectric only records the started intent, so the viewer is built from that intent to
        // check that the plan image really shows there.
        ImageViewerActivity shownPlan = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        assertNotNull(((ImageView) shownPlan.findViewById(R.id.touchimgview)).getDrawable());

        ((ViewGroup) detail.findViewById(R.id.ll_shop_detail_offers)).getChildAt(0).findViewById(R.id.rl_item_container).performClick();
        Screens.settle();
        assertTrue(Screens.top(activity) instanceof GiftDetailFragment);
        assertTrue(Screens.text(Screens.top(activity)).contains("One free coffee."));
        // Back returns to the shop detail, so the hot offer is looked up on the view of the
        // fragment that is now on top.
        activity.onBackPressed();
        Screens.settle();
        Screens.top(activity).getView().findViewById(R.id.tv_shop_detail_hot_offer).performClick();
        Screens.settle();
        assertTrue(Screens.top(activity) instanceof SpecialOfferDetailFragment);
    }

    @Test
    public void detailLoadedWhilePausedScrollsItsTopProductsOnlyOnceResumed() {
        // The language and tab are set up by hand instead of through Screens.open, so that the
        // ActivityController is kept for the pause and resume below.
        Language.changeLanguage("en", RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        activity.selectTab(3);
        Screens.settle();
        View directory = Screens.top(activity).getView();
        directory.findViewById(R.id.tv_tab_dining).performClick();
        Screens.settle();
        ((RecyclerView) directory.findViewById(R.id.recyclerview)).getChildAt(0).findViewById(R.id.rl_item_container).performClick();
        // The pause comes before settle, so the detail's data arrives while the activity is
        // paused.
        app.pause(); // the app goes to the background while the detail loads
        Screens.settle();
        ShopDetailFragment detail = (ShopDetailFragment) Screens.top(activity);
        assertTrue(((RecyclerView) detail.getView().findViewById(R.id.recyclerview)).getAdapter().getItemCount() > 0);
        // The list is already filled, yet no timer exists: filling the list alone does not start
        // scrolling.
        assertNull(detail.scrollTimer);

        app.resume();
        // Resuming alone creates the timer, with no further settle.
        assertNotNull(detail.scrollTimer);
        // The test ends paused, the same step ShopDirectoryFragmentTest takes after each test for
        // its hot shops' timer.
        app.pause();
    }
}
