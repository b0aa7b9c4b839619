/*
 * Opens Top products from More in a given language. In tc it checks the grid and one product's
 * detail; in en it likes and then unlikes a product. Like counts come from the server through
 * Screens.gravitas, using a productDetails query with the product id and the device's UDID. Those
 * counts are compared with what the grid item and the detail show. The grid's like button is
 * pressed through tap, while the detail's like uses performClick.
 */
package com.dradavex.miraplace.fragment.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.Screens;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** Top products: the grid from More, a product's detail, and like then unlike (count on the server and on screen). */
@RunWith(ServerTestRunner.class)
public class TopProductsScrollViewFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    private static MainActivity openGrid(String lang) {
        MainActivity activity = Screens.open(lang, 4);
        Screens.top(activity).getView().findViewById(R.id.tv_menu_top_products).performClick();
        Screens.settle();
        return activity;
    }

    @Test
    public void gridThenDetail() {
        MainActivity activity = openGrid("tc");
        View grid = Screens.top(activity).getView();
        String shown = Screens.text(grid);
        // The grid text must contain the tc names of the listed entries; the whole text is the
        // failure message.
        assertTrue(shown, shown.contains("城市指南") && shown.contains("陽光書店") && shown.contains("蝦餃"));
        ((LinearLayout) grid.findViewById(R.id.ll_product_left)).getChildAt(0).findViewById(R.id.rl_item_container).performClick();
        Screens.settle();
        shown = Screens.text(Screens.top(activity));
        // The detail must show the server's like count followed by " likes".
        assertTrue(shown, shown.contains("城市指南") && shown.contains("袖珍城市指南。") && shown.contains(product(activity, "1").get("totalLikes").getAsInt() + " likes"));
    }

    @Test
    public void likeThenUnlike() {
        MainActivity activity = openGrid("en");
        int likes = product(activity, "2").get("totalLikes").getAsInt();
        View item = ((LinearLayout) Screens.top(activity).getView().findViewById(R.id.ll_product_right)).getChildAt(0); // Denim Jacket
        // If the count starts at 10, the like must make the server report 11 and isLiked 1, and
        // the grid row must show "11 likes".
        tap(item.findViewById(R.id.iv_item_like_button));
        assertEquals(likes + 1, product(activity, "2").get("totalLikes").getAsInt());
        assertEquals(1, product(activity, "2").get("isLiked").getAsInt());
        assertTrue(Screens.text(item).contains((likes + 1) + " likes"));

        item.findViewById(R.id.rl_item_container).performClick();
        Screens.settle();
        View detail = Screens.top(activity).getView();
        assertTrue(Screens.text(detail).contains((likes + 1) + " likes"));
        // The detail's like button, pressed on a liked product, must bring the server's count and
        // the detail's text back to the starting value.
        detail.findViewById(R.id.iv_product_detail_like).performClick();
        Screens.settle();
        assertEquals(likes, product(activity, "2").get("totalLikes").getAsInt());
        assertTrue(Screens.text(detail).contains(likes + " likes"));
    }

    private static JsonObject product(MainActivity activity, String id) {
        // The query always carries lang=en, whatever language the screen uses, and the device's
        // UDID.
        return Screens.gravitas("cmd=productDetails&lang=en&productID=" + id + "&uuid=" + Preferences.getUDID(activity));
    }

    /**
     * Sends ACTION_DOWN at time t and ACTION_UP 50 ms later at the view's centre, then settles the
     * screens. This is a touch sequence rather than performClick.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        Screens.settle();
    }
}
