package com.dradavex.miraplace.fragment.member.smartparking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.ApiDataManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import stubserver.Store;
import stubserver.TestServer;

/**
 * The e-parking tests' way in: a member of their own on the shared stub server (a copy of Amy under a new ID, so
 * tests don't meet), logged in as the app logs in, and the e-parking screen opened from My Account as the app opens it.
 */
final class EParking {
    static final String PASSWORD = "pass1234";

    private EParking() {
    }

    static StubServer server() {
        try {
            return TestServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Adds member "EP-name" with e-mail name@eparking.example and the given parking side (JSON), returns the e-mail. */
    static String member(String name, String parking) throws Exception {
        Store s = server().store;
        synchronized (s) {
            JsonObject m = s.member("M1000001").deepCopy();
            String id = "EP-" + name;
            m.addProperty("memberID", id);
            m.addProperty("memberno", id);
            m.addProperty("email", name + "@eparking.example");
            m.addProperty("_password", Store.hash(id, PASSWORD));
            s.members.put(id, m);
            s.data("parking").getAsJsonObject().getAsJsonObject("members").add(id, JsonParser.parseString(parking));
        }
        return name + "@eparking.example";
    }

    /** The member's parking side as the server keeps it. */
    static JsonObject parking(String name) {
        Store s = server().store;
        synchronized (s) {
            return s.data("parking").getAsJsonObject().getAsJsonObject("members").getAsJsonObject("EP-" + name);
        }
    }

    /** The reservations the server holds for the member. */
    static JsonArray reservations(String name) {
        Store s = server().store;
        JsonArray mine = new JsonArray();
        synchronized (s) {
            JsonObject root = s.data("parking").getAsJsonObject();
            if (root.has("reservations"))
                root.getAsJsonArray("reservations").forEach(r -> {
                    if (r.getAsJsonObject().get("_member").getAsString().equals("EP-" + name)) mine.add(r);
                });
        }
        return mine;
    }

    /** A paid reservation of the member's car on the server, as a booking leaves it (bay B3 002, an hour to arrive). */
    static void reservation(String name, String plate) throws Exception {
        reservation(name, plate, 60);
    }

    static void reservation(String name, String plate, int endMinutes) throws Exception {
        java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        JsonObject r = JsonParser.parseString("{\"garage_id\": \"MP01\", \"garage_name\": \"Mira Place Car Park\", \"floor\": \"B3\","
                + "\"area\": \"A\", \"device_id\": \"B3A002\", \"space_name\": \"002\", \"locker_ip\": \"10.20.3.2\", \"sentinel_1\": \"\","
                + "\"sentinel_2\": \"\", \"reserve_cancel_datetime\": \"\", \"payment_reference\": \"FREE\","
                + "\"payment_result\": \"SUCCESS\", \"reserve_extend\": \"0\", \"reserve_cancel\": \"0\", \"reserve_over\": \"0\","
                + "\"reserve_cost\": \"0.0\", \"_fee\": 0.0}").getAsJsonObject();
        r.addProperty("reserve_id", "R-EP-" + name);
        r.addProperty("carPlate", plate);
        r.addProperty("_member", "EP-" + name);
        r.addProperty("reserve_begin_datetime", now.format(f));
        r.addProperty("reserve_end_datetime", now.plusMinutes(endMinutes).format(f));
        r.addProperty("_payBy", now.plusMinutes(10).format(f));
        synchronized (server().store) {
            JsonObject root = server().store.data("parking").getAsJsonObject();
            if (!root.has("reservations")) root.add("reservations", new JsonArray());
            root.getAsJsonArray("reservations").add(r);
        }
    }

    /** The gate's part: the car entered the car park some minutes ago; returns its record. */
    static JsonObject enter(String plate, String octopus, int minutesAgo) throws Exception {
        synchronized (server().store) {
            JsonObject r = stubserver.ParkingData.enter(server().store, plate, octopus);
            r.addProperty("entryTime", java.time.LocalDateTime.now().minusMinutes(minutesAgo)
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            return r;
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the member in through the app's LBMS-then-Gravitas login and starts MainActivity. */
    static MainActivity login(String email) throws Exception {
        Context ctx = context();
        await(() -> Preferences.getAuthKey(ctx) != null && !Preferences.getAuthKey(ctx).isEmpty()); // the app's key, asked for at its start
        Preferences.setPushToken(ctx, "push-eparking");
        Preferences.setDontShowSmartParkingTutorial(ctx, true);
        Preferences.setGoToExtendReservation(ctx, false);
        boolean[] done = {false};
        APIManager.INSTANCE.loginLBMSThenGravitas(ctx, email, PASSWORD).subscribe(ok -> done[0] = ok, e -> {
            throw new AssertionError(e);
        });
        await(() -> done[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ApiDataManager.getRegisterDeviceResult() != null);
        return activity;
    }

    /** My Account tab, then its e-parking entry, as a member taps them. */
    static SmartParkingMainFragment openDashboard(MainActivity activity) {
        activity.selectTab(2);
        idle();
        top(activity).requireView().findViewById(R.id.ll_parking_privileges).performClick();
        idle();
        return (SmartParkingMainFragment) top(activity);
    }

    /** The screen on top of the current tab. */
    static Fragment top(MainActivity activity) {
        Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return container.getChildFragmentManager().findFragmentById(R.id.fl_childfragment_container);
    }

    /** Taps the view, then starts the activity it asked for (as the system would) and waits for its screen. */
    static Intent started;

    static <T extends android.app.Activity> T tapAndStart(android.app.Activity from, android.view.View view, Class<T> expected) {
        view.performClick();
        idle();
        Intent next = started = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + next + ", not " + expected.getSimpleName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** A phone in the foreground with BLE on and its permissions given, and the app's car park beacon scanner running. */
    static SmartParkBeaconScanner beaconScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((android.bluetooth.BluetoothAdapter) field(com.dradavex.miraplace.BLEManager.INSTANCE, "bluetoothAdapter")).setEnabled(true); // as the app holds it (once per process)
        shadowOf(context().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true); // a phone with BLE
        android.app.ActivityManager.RunningAppProcessInfo app = new android.app.ActivityManager.RunningAppProcessInfo();
        app.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(context().getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.List.of(app));
        SmartParkBeaconScanner scanner = SmartParkBeaconScanner.Companion.getInstance();
        scanner.setup(context());
        scanner.startScanning();
        return scanner;
    }

    /** The value of a private field of the app's screen (state the screen has loaded, such as the Octopus number). */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the row of the list that shows the text (its view made as the list makes it). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void tapRow(androidx.recyclerview.widget.RecyclerView list, String text) {
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (((TextView) row.itemView.findViewById(R.id.tv_name_and_tick_name)).getText().toString().equals(text)) {
                row.itemView.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void broadcast(String action) {
        MyLocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent(action));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server replies arrive on it), at most 90 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // the screen's clock goes on too
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    /** The message of the dialog on screen, or "" when none shows. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for a dialog whose message holds the text. */
    static void awaitDialog(String text) {
        await(() -> dialogText().contains(text));
    }
}
