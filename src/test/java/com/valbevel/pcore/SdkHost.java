package com.valbevel.pcore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.valbevel.services.AsyncDataService;
import com.valbevel.services.BluetoothService;
import com.valbevel.tools.AppContext;

import com.valbevel.utils.database.PreferencesDao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in the SDK tests: the garage server on 127.0.0.1:8390, an activity building the SDK, BLE readings. */
public class SdkHost implements Valbevel.OnValbeVelListener {
    static stubserver.StubServer server;
    public final List<String> events = new ArrayList<>();
    public Activity activity;
    public static ServiceController<BluetoothService> ble;
    static ServiceController<AsyncDataService> data;
    int created = -1;

    /** The SDK's database stays open across tests (one static connection): each test starts a new stay in the lot. */
    public SdkHost() {
        new PreferencesDao(RuntimeEnvironment.getApplication()).clearParkingSpaceData();
    }

    public static stubserver.StubServer server() throws Exception {
        for (int i = 0; server == null; i++) {
            try {
                server = stubserver.TestServer.start();
            } catch (BindException e) {
                if (i > 1200) throw e; // another test JVM holds the port for a while
                Thread.sleep(500);
            }
        }
        return server;
    }

    /** Builds the SDK for the member as the app does and waits for onCreated. */
    public Valbevel build(String member) throws Exception {
        server();
        activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        created = -1;
        Valbevel.instance = null; // one left by a test that failed before close()
        new Valbevel.Builder(activity).setMemberID(member).build(new Valbevel.Builder.OnBuildCallBack() {
            public void onCreated(int state) { created = state; }
            public void onError(String code) { events.add("buildError " + code); created = -2; }
        });
        idle(20, () -> created != -1 && Valbevel.isInstance());
        // Android's part: the speech engine is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Valbevel.getInstance().setOnValbeVelListener(this);
        return Valbevel.getInstance();
    }

    /** As build, on a later start of the app: the garage data is stored, and the SDK's BLE service (Android's part here) is created when bound. */
    public Valbevel start(String member) throws Exception {
        build(member).close();
        ble = Robolectric.buildService(BluetoothService.class).create();
        data = Robolectric.buildService(AsyncDataService.class).create();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(activity, BluetoothService.class), new ComponentName(activity, BluetoothService.class), ble.get().onBind(null));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(activity, AsyncDataService.class), new ComponentName(activity, AsyncDataService.class), data.get().onBind(null));
        Valbevel sdk = build(member);
        idle(5, () -> false);
        return sdk;
    }

    /** A BLE reading as the host's scanner delivers it. */
    public static void feed(Valbevel sdk, String name, int rssi) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:%02X:%02X", name.length(), Math.abs(name.hashCode()) % 256));
        shadowOf(d).setName(name);
        sdk.onBLEScan(d, rssi);
    }

    public static void idle(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public void onError(String errorCode) { events.add("error " + errorCode); }
    public void onCarPositionChange(int state) { events.add("position " + state); }
    public void onFindMyCarDialogDismiss() { events.add("findMyCarDismiss"); }
    public void onReserveChanged() { events.add("reserveChanged"); }
    public void onBLEScanChange(Boolean scanning) { events.add("scan " + scanning); }
}
