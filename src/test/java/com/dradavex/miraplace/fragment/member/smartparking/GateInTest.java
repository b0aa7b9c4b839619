package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.dradavex.miraplace.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.ServerTestRunner;

/**
 * Gate-in: a beacon of the car park reaches the scanner's callback (as the host delivers scan results); the
 * entering process asks the server whether the member's car came in and keeps the touch-free entry.
 */
@RunWith(ServerTestRunner.class)
public class GateInTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    @Test
    public void aBeaconAtTheGateRecordsTheTouchFreeEntry() throws Exception {
        String email = member("gatein", "{\"TouchfreeStatus\": \"enable\", \"octopus\": \"77011001\","
                + "\"cars\": [{\"carPlate\": \"GTE1\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"}]}");
        login(email);
        enter("GTE1", "77011001", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(context().getSystemService(ActivityManager.class)).setProcesses(List.of(app));

        SmartParkBeaconScanner scanner = SmartParkBeaconScanner.Companion.getInstance();
        scanner.setup(context());
        scanner.startScanning();
        assertTrue(scanner.isScanning());
        ScanResult beacon = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:39:72:A4:20:01"), null, -60, 0);
        ((ScanCallback) field(scanner, "scanCallback")).onScanResult(ScanSettingsAll.CALLBACK, beacon);

        await(() -> "GTE1".equals(Preferences.getLastEnteredCarPlateNumber(context())));
        assertEquals(true, Preferences.getIsParkUsingTouchFree(context()));
        scanner.stopScanning();
    }

    /** ScanSettings.CALLBACK_TYPE_ALL_MATCHES. */
    private static final class ScanSettingsAll {
        static final int CALLBACK = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }
}
