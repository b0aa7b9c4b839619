package com.valbevel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.pcore.Valbevel;
import com.valbevel.services.AsyncDataService;
import com.valbevel.services.BluetoothService;
import com.valbevel.services.NetworkStateService;
import com.valbevel.tools.AppContext;
import com.valbevel.utils.enums.NSEnum;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The host's part in SDK tests: the garage server (SdkHost's, on 127.0.0.1:8390 as deploy.properties says), a host activity on top of
 * its task, the SDK's services bound as Android binds them (BluetoothService created on its first bind), the SDK
 * built for a member, and BLE readings fed through Valbevel.onBLEScan.
 */
public class SdkTestHost {
    public final Activity activity = Robolectric.setupActivity(Activity.class);
    public final Valbevel sdk;
    private final ServiceController<BluetoothService> ble;
    private org.robolectric.android.controller.ActivityController<NavergationActivity> navigation;

    public SdkTestHost(String memberID) throws Exception {
        stubserver.Store store = com.valbevel.pcore.SdkHost.server().store;
        synchronized (store) { // the reservations that earlier tests' members left hold no bay in this test's garage
            com.google.gson.JsonObject parking = store.data("parking").getAsJsonObject();
            if (parking.has("reservations")) parking.getAsJsonArray("reservations").forEach(r -> r.getAsJsonObject().addProperty("reserve_cancel", "1"));
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        new AppContext(activity.getApplication());
        // The SDK's one database may be an earlier test app's (kept open, as earlier tests' objects use it): this app
        // imports the garage data with its maps into its own files, starts a new stay in the lot, in English.
        com.valbevel.utils.database.PreferencesDao prefs = new com.valbevel.utils.database.PreferencesDao(activity);
        prefs.setDataVer(-1);
        prefs.clearParkingSpaceData();
        prefs.setLanguage("EN");
        bind(NetworkStateService.class, Robolectric.buildService(NetworkStateService.class).create().get().onBind(null));
        ble = Robolectric.buildService(BluetoothService.class);
        bind(BluetoothService.class, ble.get().new LocalBinder() {
            boolean created;

            public BluetoothService getService() {
                if (!created) ble.create();
                created = true;
                return ble.get();
            }
        });
        bind(AsyncDataService.class, Robolectric.buildService(AsyncDataService.class).create().get().onBind(null));
        final String[] built = {null};
        new Valbevel.Builder(activity).setMemberID(memberID).build(new Valbevel.Builder.OnBuildCallBack() {
            public void onCreated(int carPositionState) {
                built[0] = "";
            }

            public void onError(String errorCode) {
                built[0] = errorCode;
            }
        });
        idle(20, () -> built[0] != null);
        if (!"".equals(built[0])) throw new AssertionError("SDK build: " + built[0]);
        sdk = Valbevel.getInstance();
    }

    /** The SDK's own log file (FileLogger) of today. */
    public String log() throws java.io.IOException {
        StringBuilder text = new StringBuilder();
        for (java.io.File f : new java.io.File(activity.getFilesDir(), "valbevel_log").listFiles())
            text.append(new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8));
        return text.toString();
    }

    public BluetoothService ble() {
        return ble.get();
    }

    public static stubserver.StubServer server() throws Exception {
        return com.valbevel.pcore.SdkHost.server();
    }

    /** The car in the lot, its phone hearing the given lane beacons (the first nearest), then startIndoorNavigation: the screen it opens. */
    public NavergationActivity openNavigation(String... beacons) throws InterruptedException {
        sdk.setCarPositionState(NSEnum.InLot.getVal());
        for (int i = 0; i < 5; i++) {
            for (int b = 0; b < beacons.length; b++) hear(beacons[b], -60 - 10 * b);
            idle(1, () -> false);
        }
        sdk.startIndoorNavigation();
        idle(10, () -> shadowOf(activity).peekNextStartedActivity() != null);
        navigation = Robolectric.buildActivity(NavergationActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return navigation.get();
    }

    private void bind(Class<?> service, android.os.IBinder binder) {
        Intent intent = new Intent().setClass(activity, service);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(activity, service), binder);
    }

    /** A lane beacon heard three times (its name is its sensor_id). */
    public void hear(String beacon, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:%02X:%02X", beacon.hashCode() & 0xff, beacon.length()));
        shadowOf(device).setName(beacon);
        for (int i = 0; i < 3; i++) sdk.onBLEScan(device, rssi);
    }

    public static void idle(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The map left (if open), then the SDK released as on logout. */
    public void close() {
        if (navigation != null) navigation.pause().stop().destroy();
        sdk.close();
    }
}
