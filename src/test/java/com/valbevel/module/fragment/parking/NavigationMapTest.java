package com.valbevel.module.fragment.parking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valbevel.SdkTestHost;
import com.valbevel.androidsvg.SVGImageView;
import com.valbevel.module.R;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.enums.StepLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubserver.ServerTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The navigation screen of the parking SDK, opened by startIndoorNavigation with the car in the lot (garage MP01, floor B2). */
@RunWith(ServerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationMapTest {

    @Test
    public void bayColoursFromTheGarageAreDrawnWhereTheBaysAre() throws Exception {
        SdkTestHost host = new SdkTestHost("M1000001");
        try {
            // The status is changed before the screen opens, so the first garage polls already
            // report it.
            stubserver.Garage.setBayStatus(SdkTestHost.server().store, "B2A002", 0);
            NavergationActivity nav = host.openNavigation("B2_N_2", "B2_N_1");
            SVGImageView map = nav.findViewById(R.id.NF_RL_LL_RL_SVG_IV);
            SdkTestHost.idle(20, NavigationController::isReady);
            // Six idle units cover one floor-availability poll, which fills the floor list.
            SdkTestHost.idle(6, () -> false); // one garage_floor_available poll: the floors' and areas' free counts
            ViewGroup floors = nav.findViewById(R.id.NF_RL_LL_RL_Spaces_LV);
            StringBuilder shown = new StringBuilder();
            // Each row adds "floor count;", so the expected "B3 4;B2 3;" fixes both the counts and
            // the order, with B3 listed first.
            for (int i = 0; i < floors.getChildCount(); i++)
                shown.append(((TextView) floors.getChildAt(i).findViewById(R.id.NFSF_BaseAdapterCell_LL_Floor_TV)).getText()).append(' ')
                        .append(((TextView) floors.getChildAt(i).findViewById(R.id.NFSF_BaseAdapterCell_LL_Count_TV)).getText()).append(';');
            assertEquals("B3 4;B2 3;", shown.toString());
            View hint = nav.findViewById(R.id.NF_RL_RingingFrame_RL); // the first map's hint, until "I know"
            assertEquals(View.VISIBLE, hint.getVisibility());
            nav.findViewById(R.id.NF_RL_RL_LL_KnowFrame_RL).performClick();
            assertEquals(View.GONE, hint.getVisibility());
            // These are map coordinates. The image matrix turns them into view coordinates before
            // the touch is sent to the view.
            float[] areaA = {300, 300}; // a tap on area A, where the phone is, shows its bays
            map.getImageMatrix().mapPoints(areaA);
            long t = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, areaA[0], areaA[1], 0));
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, areaA[0], areaA[1], 0));
            // Waits up to 3 units for the zoom to level 2, then asserts it, so a timeout fails
            // with the actual level.
            SdkTestHost.idle(3, () -> map.getLayerLv() == StepLevel.LV_2.getVal());
            assertEquals(StepLevel.LV_2.getVal(), map.getLayerLv());
            SdkTestHost.idle(6, () -> false); // the next floor_area_space_lite poll paints the bays
            // Pixels are read from the drawable's bitmap, in bitmap coordinates rather than view
            // coordinates.
            Bitmap drawn = ((BitmapDrawable) map.getDrawable()).getBitmap();
            // Expected colours are resolved from resources against the activity, so a theme or
            // colour change in resources keeps the test in step.
            assertEquals(ContextCompat.getColor(nav, R.color.valbevel_space_open), drawn.getPixel(200, 120));
            assertEquals(ContextCompat.getColor(nav, R.color.valbevel_space_used), drawn.getPixel(350, 120));
        } finally {
            host.close();
            // Runs after close, so the reset cannot disturb the screen that was just torn down.
            stubserver.Garage.setBayStatus(SdkTestHost.server().store, "B2A002", 1);
        }
    }
}
