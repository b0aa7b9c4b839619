/*
 * Seeds preferences with the car in the lot and an indoor garage, and a lane store of three
 * beacons: two on B1 and one on B2. It then creates BluetoothService, starts scanning and feeds
 * readings whose device names match the lanes' sensor ids. idleUntil pumps the main looper so the
 * service's queued work runs, and the current floor is checked after each new beacon is heard.
 */
package com.valbevel.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valbevel.tools.AppContext;
import com.valbevel.utils.database.ParkingLaneStore;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.model.ParkingSpot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

/**
 * The floor vote: BLE readings fed to the service move it to the floor whose beacons sum the
 * strongest signal, not to the floor of the single strongest beacon.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceFloorVoteTest {

    @Test
    public void floorWithTheLargestSignalSumWins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        new AppContext(app);
        PreferencesDao prefs = new PreferencesDao(app);
        prefs.setCarPositionState(NSEnum.InLot.getVal());
        prefs.setCarparktType(DoorType.IN_DOOR.getVal());
        // Each lane's sensor_id is the name later set on a fed device, which is how the test ties
        // a reading to that lane's floor.
        new ParkingLaneStore(app).replaceAll(Arrays.asList(lane("B1", 1, "N_B1_1"), lane("B1", 2, "N_B1_2"), lane("B2", 3, "N_B2_3")));

        ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class).create();
        BluetoothService service = controller.get();
        try {
            service.startScanning();
            // With a null floor, idleUntil only runs the looper for the full second, letting work
            // posted by startScanning finish before any reading arrives.
            idleUntil(service, 1, null);
            // B2's one beacon is the strongest (3 x 40); B1's two weaker beacons sum more (6 x 25).
            feed(service, "N_B2_3", -60);
            feed(service, "N_B1_1", -75);
            // With only one B1 beacon heard, B2 must still be chosen.
            idleUntil(service, 10, "B2");
            assertEquals("B2", service.getCurrentFloor());
            // A second B1 beacon is what moves the vote to B1.
            feed(service, "N_B1_2", -75);
            idleUntil(service, 10, "B1");
            assertEquals("B1", service.getCurrentFloor());
        } finally {
            // destroy runs in finally so the service's lifecycle ends even when an assertion
            // fails.
            controller.destroy();
        }
    }

    /**
     * Only the floor, sensor id and sequence vary; area is always "A", the IP is blank, and the
     * link arrays are empty.
     */
    private static ParkingSpot lane(String floor, int seq, String name) {
        ParkingSpot spot = new ParkingSpot();
        spot.setFloor(floor);
        spot.setArea("A");
        spot.setSensor_id(name);
        spot.setSensor_ip("");
        spot.setSeq_id(seq);
        spot.setNext_N(new int[0]);
        spot.setPre_N(new String[0]);
        spot.setT(new String[0]);
        return spot;
    }

    private static void feed(BluetoothService service, String name, int rssi) {
        // The address ends in the name's last character; for example, "N_B1_2" gives
        // 00:11:22:33:44:02, so the three names give three distinct devices.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0" + name.charAt(name.length() - 1));
        shadowOf(device).setName(name);
        // Each call delivers the same reading three times for one device.
        for (int i = 0; i < 3; i++) {
            service.onBLEScan(device, rssi);
        }
    }

    /** Runs the main looper until the service is on the given floor, or for the given seconds. */
    private static void idleUntil(BluetoothService service, int seconds, String floor) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // A null floor makes the loop bounded by time alone.
        while (System.currentTimeMillis() < end && (floor == null || !floor.equals(service.getCurrentFloor()))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
