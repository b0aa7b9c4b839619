/*
 * Drives the navigation screen for a member with no reservation, backed by the stub server.
 * touch() converts map coordinates to view coordinates and sends a down/up pair, either as a tap
 * or after a hold. One test long-presses in area B, checks the server's recommended bay and the
 * drawn route, and then cancels with two rounds of triple taps. The other presses back and
 * confirms leaving the lot. Each test closes its host in finally.
 */
package com.valbevel.module.fragment.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.valbevel.SdkTestHost;
import com.valbevel.androidsvg.SVGImageView;
import com.valbevel.module.R;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.enums.StepLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerTestRunner;

/** The member without a reservation on the map (phone at beacon 2 of B2, area A): a bay of their own choice, and back. */
@RunWith(ServerTestRunner.class)
public class NavigationChoiceTest {

    /**
     * Map coordinates go through the view's image matrix, so the touch lands on the same map spot
     * at any zoom. A holdMillis of 0 gives a 50 ms tap. A holdMillis of 1000 idles 1000 / 1000 + 1
     * = 2 units before the up event, which is stamped t + 1000.
     */
    static void touch(SVGImageView map, float x, float y, long holdMillis) throws InterruptedException {
        float[] at = {x, y};
        map.getImageMatrix().mapPoints(at);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // The idle is given a condition that is never true, so it is not cut short by it.
        if (holdMillis > 0) SdkTestHost.idle((int) (holdMillis / 1000) + 1, () -> false);
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.max(50, holdMillis), MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    @Test
    public void longPressInAnAreaRoutesToTheBayTheGarageRecommendsAndATripleTapCancelsIt() throws Exception {
        SdkTestHost host = new SdkTestHost("M1000001");
        try {
            // The phone hears B2_N_2 and then B2_N_1. The map is the SVGImageView found in the
            // navigation activity's layout.
            SVGImageView map = host.openNavigation("B2_N_2", "B2_N_1").findViewById(R.id.NF_RL_LL_RL_SVG_IV);
            SdkTestHost.idle(20, NavigationController::isReady);
            // held is the store's own JsonObject, not a copy taken now, so later asserts see the
            // recommendations the server adds and removes.
            JsonObject held = SdkTestHost.server().store.data("garage").getAsJsonObject().getAsJsonObject("recommended");
            // A one-second hold at map (750, 450), in area B, counts as a long press.
            touch(map, 750, 450, 1000); // held in area B
            SdkTestHost.idle(10, () -> host.ble().getSelectedLocation() != null);
            assertEquals("B2B003", held.get("M1000001").getAsString()); // area B's free bay for a member who is not VIP
            assertNotNull(host.ble().getSelectedLocation());
            // The route is polled for up to 15 units at (400, 340), between beacons 2 and 3,
            // because it appears on a redraw after the selection.
            SdkTestHost.idle(15, () -> NavigationRouteTest.drawn(map).getPixel(400, 340) == NavigationRouteTest.ROUTE);
            assertEquals(NavigationRouteTest.ROUTE, NavigationRouteTest.drawn(map).getPixel(400, 340)); // beacon 2 to 3, the bay's nearer sentinel

            // the route zoomed the map into the phone's area: a triple tap goes back to the overview, the next cancels the bay
            assertEquals(StepLevel.LV_2.getVal(), map.getLayerLv());
            // The first triple tap only zooms back from level 2 to the overview. The bay stays
            // held on the server, as the next asserts show.
            for (int i = 0; i < 3; i++) touch(map, 300, 450, 0);
            SdkTestHost.idle(1, () -> false);
            assertEquals(StepLevel.LV_1.getVal(), map.getLayerLv());
            assertTrue(held.has("M1000001"));
            for (int i = 0; i < 3; i++) touch(map, 300, 450, 0);
            // The second triple tap, now at level 1, makes the server drop the member's
            // recommendation. The wait ends as soon as it is gone.
            SdkTestHost.idle(10, () -> !held.has("M1000001"));
            assertFalse(held.has("M1000001")); // recommend_cancel with the bay's device id
            assertNull(host.ble().getSelectedLocation());
        } finally {
            host.close();
        }
    }

    @Test
    public void backFromTheMapAsksThenSetsTheCarOutOfTheLot() throws Exception {
        SdkTestHost host = new SdkTestHost("M1000001");
        try {
            PreferencesDao prefs = new PreferencesDao(host.activity);
            NavergationActivity nav = host.openNavigation("B2_N_2", "B2_N_1");
            SdkTestHost.idle(20, NavigationController::isReady);
            // onKeyDown is called directly with a back key-down, which opens a confirmation dialog
            // instead of leaving at once.
            nav.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(asked.isShowing());
            // While the dialog is unanswered, the stored car state is still InLot.
            assertEquals(NSEnum.InLot.getVal(), prefs.getCarPositionState());
            // Only the positive answer changes the state to OutLot and finishes the activity,
            // checked after one idle unit.
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SdkTestHost.idle(1, () -> false);
            assertEquals(NSEnum.OutLot.getVal(), prefs.getCarPositionState());
            assertTrue(nav.isFinishing());
        } finally {
            host.close();
        }
    }
}
