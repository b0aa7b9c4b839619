package com.valbevel.module.fragment.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.speech.tts.TextToSpeech;

import com.valbevel.SdkTestHost;
import com.valbevel.androidsvg.SVGImageView;
import com.valbevel.module.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.ServerTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** The route from the phone's lane beacon to the reserved bay (garage MP01, floor B2: lane beacons 1..5 along y=340, a ramp from 3). */
@RunWith(ServerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationRouteTest {
    static final int ROUTE = 0xFF1E88E5; // the map's navergationLine stroke (the lane under it is tinted by its area's colour)

    static String crs(String page, String form) throws Exception {
        stubserver.StubServer server = SdkTestHost.server();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base() + "crs/app.php?page=" + page))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("access_token=" + server.store.crsToken("M1000001") + "&lan=EN" + form)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static Bitmap drawn(SVGImageView map) {
        return ((BitmapDrawable) map.getDrawable()).getBitmap();
    }

    @Test
    public void routeFromBeaconFiveToTheReservedBaysSentinelRunsAlongTheLane() throws Exception {
        SdkTestHost host = new SdkTestHost("M1000001");
        String booked = "";
        try {
            // the member's reservation, made in the mall's CRS: bay B2A001, between lane beacons 1 and 2
            booked = crs("reserve_set", "&carPlate=AB1234&specialNeed=");
            SVGImageView map = host.openNavigation("B2_N_5", "B2_N_4").findViewById(R.id.NF_RL_LL_RL_SVG_IV);
            SdkTestHost.idle(20, NavigationController::isReady);
            SdkTestHost.idle(15, () -> drawn(map).getPixel(800, 340) == ROUTE); // drawn on a redraw after the route's update
            Bitmap drawn = ((BitmapDrawable) map.getDrawable()).getBitmap();
            // nodes 5 (880,340) -> 4 (725) -> 3 (500) -> 2 (275): the nearer sentinel of the bay
            for (int x : new int[]{800, 725, 600, 500, 400, 320}) assertEquals("route at x=" + x, ROUTE, drawn.getPixel(x, 340));
            assertNotEquals(ROUTE, drawn.getPixel(150, 340)); // beacon 1 is past the sentinel
            assertNotEquals(ROUTE, drawn.getPixel(500, 450)); // not down the ramp
        } finally {
            host.close();
            crs("reserve_cancel", "&reserve_id=" + booked.replaceAll(".*\"reserve_id\":\"([^\"]+)\".*", "$1"));
        }
    }

    @Test
    public void routeToABayOnTheFloorBelowTurnsRightDownTheRamp() throws Exception {
        SdkTestHost host = new SdkTestHost("M1000001");
        String booked = "";
        try {
            booked = crs("reserve_set", "&carPlate=AB1234&specialNeed=3"); // a CLP charger: bay B3A002, on the floor below
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            SVGImageView map = host.openNavigation("B2_N_2", "B2_N_1").findViewById(R.id.NF_RL_LL_RL_SVG_IV);
            SdkTestHost.idle(20, NavigationController::isReady);
            String right = host.activity.getString(R.string.valbevel_right);
            SdkTestHost.idle(10, () -> right.equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
            // beacon 2's prompt: right at beacon 3, to the ramp (beacon 6) down to B3
            assertEquals(right, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            SdkTestHost.idle(15, () -> drawn(map).getPixel(500, 450) == ROUTE);
            Bitmap drawn = ((BitmapDrawable) map.getDrawable()).getBitmap();
            assertEquals(ROUTE, drawn.getPixel(400, 340));
            assertEquals(ROUTE, drawn.getPixel(500, 450)); // down the ramp
            assertNotEquals(ROUTE, drawn.getPixel(600, 340));
        } finally {
            host.close();
            crs("reserve_cancel", "&reserve_id=" + booked.replaceAll(".*\"reserve_id\":\"([^\"]+)\".*", "$1"));
        }
    }
}
