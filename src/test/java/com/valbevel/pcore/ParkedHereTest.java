package com.valbevel.pcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.valbevel.SdkTestHost;
import com.valbevel.module.R;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.module.fragment.parking.NavigationController;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.NSEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubserver.ServerTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** "I have parked": the bay's sensor heard, the parked-here confirmation answered yes, the tracking insert stored on the server. */
@RunWith(ServerTestRunner.class)
public class ParkedHereTest {

    @Test
    public void confirmationSendsTheTrackingInsert() throws Exception {
        SdkHost host = new SdkHost();
        // An empty reply from setCarPositionState means the change was accepted, as the asserts
        // expect.
        Valbevel sdk = host.start("M1000002");
        assertEquals("", sdk.setCarPositionState(NSEnum.InLot.getVal()));
        PreferencesDao prefs = new PreferencesDao(host.activity);
        // The lane beacon and the bay's sensor (its BLE name: SensorID_P) heard from the car in bay B2 002.
        for (int i = 0; i < 12 && !prefs.getIsScanP(); i++) {
            // Each round feeds the lane beacon and the bay sensor, whose BLE name is the bay id
            // plus _P, for up to 12 rounds until getIsScanP turns true.
            SdkHost.feed(sdk, "B2_N_2", -60);
            SdkHost.feed(sdk, "B2A002_P", -50);
            SdkHost.idle(1, () -> false);
        }
        assertTrue(prefs.getIsScanP());
        // "I have parked" (or a step after the stop) asks: parked here?
        ToolUtils.handleSpaceEnter(host.activity, false);
        // The confirmation comes as a started activity. Robolectric only records it, so it is
        // built and set up from the intent.
        Intent popup = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        PopUpActivity activity = Robolectric.buildActivity(PopUpActivity.class, popup).setup().get();
        SdkHost.idle(2, () -> ShadowDialog.getLatestDialog() != null);
        // Clicking this button frame is the yes answer that sends the tracking insert.
        ShadowDialog.getLatestDialog().findViewById(R.id.GPD_RL_LL_BtnFrame_LL).performClick();
        JsonObject tracking = SdkHost.server().store.data("garage").getAsJsonObject().getAsJsonObject("tracking");
        // Waits for both the server entry and the local state change, since each happens
        // asynchronously.
        SdkHost.idle(10, () -> tracking.has("M1000002") && prefs.getCarPositionState() == NSEnum.InLot_InParkingSpace.getVal());
        assertEquals("B2A002", tracking.getAsJsonObject("M1000002").get("device_id").getAsString());
        // The record id kept locally must equal the one the server stored.
        assertEquals(tracking.getAsJsonObject("M1000002").get("recordID").getAsString(), prefs.getRecordID());
        // The host's listener must have received the position event for InLot_InParkingSpace.
        assertTrue(host.events.contains("position " + NSEnum.InLot_InParkingSpace.getVal()));
        sdk.close();
    }

    @Test
    public void iHaveParkedButtonOnTheMapAsksThenSendsTheTrackingInsert() throws Exception {
        SdkTestHost host = new SdkTestHost("M1000001");
        try {
            PreferencesDao prefs = new PreferencesDao(host.activity);
            // Here B2_N_1 is the first beacon, putting the phone nearest the bay B2A001 heard
            // below.
            NavergationActivity nav = host.openNavigation("B2_N_1", "B2_N_2");
            SdkHost.idle(20, NavigationController::isReady);
            View parked = nav.findViewById(R.id.AB_SpaceEnter_TV);
            // the car stops in bay B2 001: the bay's sensor heard, the button shows
            for (int i = 0; i < 12 && parked.getVisibility() != View.VISIBLE; i++) {
                // Each round repeats the lane beacon and the bay sensor until the button becomes
                // visible, for up to 12 rounds.
                host.hear("B2_N_1", -60);
                host.hear("B2A001_P", -50);
                SdkTestHost.idle(1, () -> false);
            }
            assertEquals(View.VISIBLE, parked.getVisibility());
            parked.performClick();
            // Pressing the button stores a walk-time record whose count is -1.
            assertTrue(prefs.getWalkTime().contains("\"count\":-1"));
            Robolectric.buildActivity(PopUpActivity.class, shadowOf(host.activity.getApplication()).getNextStartedActivity()).setup();
            SdkHost.idle(2, () -> ShadowDialog.getLatestDialog() != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.GPD_RL_LL_BtnFrame_LL).performClick();
            JsonObject tracking = SdkHost.server().store.data("garage").getAsJsonObject().getAsJsonObject("tracking");
            SdkHost.idle(10, () -> tracking.has("M1000001"));
            // The tracking entry names the bay whose sensor was heard, B2A001.
            assertEquals("B2A001", tracking.getAsJsonObject("M1000001").get("device_id").getAsString());
        } finally {
            host.close();
            // Runs after close and puts B2A001 back to status 1 for later tests.
            stubserver.Garage.setBayStatus(SdkHost.server().store, "B2A001", 1); // the car has left
        }
    }
}
