/*
 * Switches touch-free on through ParkingTouchFreeActivity for a member with one default car and
 * one default card. Two beacon readings then go into the beacon scanner's callback for that car,
 * entered in the lot. The inner-park beacon comes first and must leave the entry record without
 * exitTime and open no Touch_free_payment dialog. The exit-gate beacon must then give the record
 * an exitTime and bring up that dialog, whose entry time must match the record's.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import android.widget.Checkable;

import androidx.fragment.app.DialogFragment;

import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.smartparking.touchfree.ParkingTouchFreeActivity;
import com.dradavex.miraplace.widget.MiraCheckBox;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;


import stubserver.ServerTestRunner;

/** Touch-free: a member switches it on (with a car and a default card); with the car in the lot, the exit gate's beacon
 * opens the gate and the receipt shows; an inner-park beacon before it starts nothing. */
@RunWith(ServerTestRunner.class)
public class TouchFreeTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    @Test
    public void switchOnThenExitReceipt() throws Exception {
        String email = member("tfree", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77008001\","
                + "\"cars\": [{\"carPlate\": \"TFR1\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"}],"
                + "\"cards\": [{\"tokenId\": \"TT1\", \"token\": \"4111110000004444\", \"number\": \"411111xxxxxx4444\", \"expiry\": \"1230\", \"cardStatus\": \"Default\"}]}");
        MainActivity main = login(email);
        SmartParkingMainFragment dashboard = openDashboard(main);

        ParkingTouchFreeActivity touchFree = tapAndStart(main, dashboard.requireView().findViewById(R.id.cv_smart_parking_touch_free), ParkingTouchFreeActivity.class);
        // The switch row must be showing and the fragment's cardCount field set before the switch
        // is turned, so the page has loaded the member's card.
        await(() -> touchFree.findViewById(R.id.ll_switch).isShown() && field(touchFree.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container), "cardCount") != null);
        ((Checkable) touchFree.findViewById(R.id.sb_touch_free_status)).setChecked(true);
        // idle lets the switch's change run before the terms box is ticked and the header button
        // submits.
        idle();
        ((MiraCheckBox) touchFree.findViewById(R.id.checkbox_parking_touch_free_tnc)).setChecked(true);
        touchFree.findViewById(R.id.tv_header_right).performClick();
        await(touchFree::isFinishing);
        assertEquals("enable", parking("tfree").get("TouchfreeStatus").getAsString());

        // The car is entered with an empty octopus number. The returned record is checked again
        // after the gate beacon, when it is expected to have an exitTime.
        JsonObject record = enter("TFR1", "", 30);
        // the touch-free gate-in's record of the car in the lot, kept also where the gate-out receiver reads it: the
        // context its broadcast carries (made once per process)
        Object local = field(MyLocalBroadcastManager.getInstance(context()), "manager");
        // The same plate and touch-free flag are written through each of the three contexts, so
        // whichever one a reader passes to Preferences sees them.
        for (Object c : new Object[]{context(), field(MyLocalBroadcastManager.getInstance(context()), "context"), field(local, "mAppContext")}) {
            Preferences.setLastEnteredCarPlateNumber((android.content.Context) c, "TFR1");
            Preferences.setIsParkUsingTouchFree((android.content.Context) c, true);
        }
        SmartParkBeaconScanner scanner = beaconScanner();
        // The inner reading is sent only once its address is listed in
        // innerParkingBeaconMacAddresses.
        await(() -> com.dradavex.miraplace.MiraApplication.innerParkingBeaconMacAddresses.contains("D0:39:72:A4:10:01"));
        ScanResult inner = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:39:72:A4:10:01"), null, -60, 0);
        ((ScanCallback) field(scanner, "scanCallback")).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, inner); // still in its bay
        // A fixed wait of now plus 3000 ms is used because the expected outcome is that nothing
        // happens, and no condition marks that.
        long settled = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > settled); // the server's answers had their time
        assertFalse(record.has("exitTime"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Touch_free_payment"));
        ScanResult beacon = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:39:72:A4:20:02"), null, -60, 0);
        ((ScanCallback) field(scanner, "scanCallback")).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon); // at the exit gate
        await(() -> main.getSupportFragmentManager().findFragmentByTag("Touch_free_payment") != null);
        // Scanning stops once the dialog is up, so no later readings arrive during the checks.
        scanner.stopScanning();
        assertTrue(record.has("exitTime")); // the gate opened
        DialogFragment receipt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Touch_free_payment");
        // The entry time is awaited until it starts with 20, the first digits of a year, and is
        // then compared as text with the record's entryTime.
        await(() -> ((android.widget.TextView) field(receipt, "tvEntryTime")).getText().toString().startsWith("20"));
        android.widget.TextView entry = (android.widget.TextView) field(receipt, "tvEntryTime"); // the receipt's entry time as shown
        assertEquals(record.get("entryTime").getAsString(), entry.getText().toString());
    }
}
