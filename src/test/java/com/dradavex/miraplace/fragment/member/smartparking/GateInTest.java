package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;

import com.dradavex.miraplace.BLEManager;
import com.dradavex.miraplace.Preferences;
import com.google.gson.JsonObject;
import com.valbevel.SdkTestHost;
import com.valbevel.androidsvg.SVGImageView;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.module.fragment.parking.NavigationController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;


import stubserver.ServerTestRunner;

/**
 * Gate-in: a beacon of the car park reaches the scanner's callback (as the host delivers scan results); the
 * entering process asks the server whether the member's car came in and keeps the touch-free entry, then has the
 * parking SDK (its services bound by SdkTestHost) open its map for the car now in the lot. The SDK asks its host to
 * scan; the readings that scan hears take the map to the route to the reserved bay. A booked car without touch-free
 * is entered on its reservation by its gate record before the map opens.
 */
@RunWith(ServerTestRunner.class)
public class GateInTest {
    static final int ROUTE = 0xFF1E88E5; // the map's navergationLine stroke

    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBeaconAtTheGateRecordsTheTouchFreeEntryAndTheMapFollowsTheScan() throws Exception {
        String email = member("gatein", "{\"TouchfreeStatus\": \"enable\", \"octopus\": \"77011001\","
                + "\"cars\": [{\"carPlate\": \"GTE1\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"}]}");
        SdkTestHost sdk = new SdkTestHost("EP-gatein");
        reservation("gatein", "GTE1"); // bay B3 002, on the floor below the gate's
        login(email);
        await(() -> field(sdk.sdk, "valbeVelListener") != null); // the app's start of the SDK for her
        enter("GTE1", "77011001", 1);
        SmartParkBeaconScanner scanner = beaconScanner();
        BluetoothAdapter bt = (BluetoothAdapter) field(BLEManager.INSTANCE, "bluetoothAdapter"); // as the app holds it (once per process)
        assertTrue(scanner.isScanning());
        ScanResult beacon = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:39:72:A4:20:01"), null, -60, 0);
        ((ScanCallback) field(scanner, "scanCallback")).onScanResult(ScanSettingsAll.CALLBACK, beacon);

        await(() -> "GTE1".equals(Preferences.getLastEnteredCarPlateNumber(context())));
        assertEquals(true, Preferences.getIsParkUsingTouchFree(context()));
        scanner.stopScanning();

        Intent[] opened = {null}; // the SDK's map, among the screens started
        await(() -> (opened[0] = shadowOf(sdk.activity).getNextStartedActivity()) != null && new ComponentName(sdk.activity, NavergationActivity.class).equals(opened[0].getComponent()));
        ActivityController<NavergationActivity> map = Robolectric.buildActivity(NavergationActivity.class, opened[0]).setup();
        try {
            SVGImageView svg = map.get().findViewById(com.valbevel.module.R.id.NF_RL_LL_RL_SVG_IV);
            ShadowBluetoothLeScanner ble = Shadow.extract(bt.getBluetoothLeScanner());
            await(() -> !ble.getActiveScans().isEmpty()); // the SDK's request to scan, run by the app
            for (int i = 0; i < 60 && !(NavigationController.isReady() && drawn(svg).getPixel(500, 450) == ROUTE); i++) {
                for (String name : new String[]{"B2_N_2", "B2_N_1"}) { // the lane beacons the phone hears, the nearest first
                    BluetoothDevice lane = bt.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", name.hashCode() & 0xff, name.length()));
                    shadowOf(lane).setName(name);
                    for (ShadowBluetoothLeScanner.ScanParams scan : ble.getActiveScans())
                        scan.scanCallback().onScanResult(ScanSettingsAll.CALLBACK, new ScanResult(lane, null, name.endsWith("2") ? -60 : -70, 0));
                }
                SdkTestHost.idle(1, () -> false);
            }
            assertEquals(ROUTE, drawn(svg).getPixel(400, 340)); // from beacon 2 to beacon 3
            assertEquals(ROUTE, drawn(svg).getPixel(500, 450)); // and down the ramp to B3
        } finally {
            map.pause().stop().destroy();
            sdk.close();
        }
    }

    @Test
    public void aBeaconAtTheGateEntersABookedCarOnItsReservationAndOpensTheMap() throws Exception {
        String email = member("gatebook", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77011002\","
                + "\"cars\": [{\"carPlate\": \"GTB1\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"}]}");
        SdkTestHost sdk = new SdkTestHost("EP-gatebook");
        reservation("gatebook", "GTB1");
        login(email);
        await(() -> field(sdk.sdk, "valbeVelListener") != null);
        await(() -> "GTB1".equals(com.dradavex.miraplace.MiraApplication.getParkingReservation().getCarPlate()));
        JsonObject record = enter("GTB1", "77011002", 1);
        for (Object[] f : new Object[][]{{"hasAlreadyDetectedInGateBeacon", false}, {"context", context()}}) { // as in a fresh process: no gate-in yet, this app
            java.lang.reflect.Field k = SmartParkGIManager.class.getDeclaredField((String) f[0]);
            k.setAccessible(true);
            k.set(SmartParkGIManager.Companion.getInstance(), f[1]);
        }
        SmartParkBeaconScanner scanner = beaconScanner();
        ScanResult beacon = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:39:72:A4:20:01"), null, -60, 0);
        ((ScanCallback) field(scanner, "scanCallback")).onScanResult(ScanSettingsAll.CALLBACK, beacon);
        try {
            await(() -> reservations("gatebook").get(0).getAsJsonObject().has("_epanNo")); // the entry, then its record on the reservation
            assertEquals(record.get("epanNo").getAsString(), reservations("gatebook").get(0).getAsJsonObject().get("_epanNo").getAsString());
            assertEquals(false, Preferences.getIsParkUsingTouchFree(context()));
            Intent[] opened = {null};
            await(() -> (opened[0] = shadowOf(sdk.activity).getNextStartedActivity()) != null && new ComponentName(sdk.activity, NavergationActivity.class).equals(opened[0].getComponent()));
        } finally {
            scanner.stopScanning();
            sdk.close();
        }
    }

    static Bitmap drawn(SVGImageView map) {
        return ((BitmapDrawable) map.getDrawable()).getBitmap();
    }

    /** ScanSettings.CALLBACK_TYPE_ALL_MATCHES. */
    private static final class ScanSettingsAll {
        static final int CALLBACK = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }
}
