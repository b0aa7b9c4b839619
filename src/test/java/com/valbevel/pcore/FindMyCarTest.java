/*
 * Runs startFindMyCar for member M1000002 with the phone hearing floor B2's lane, and checks which
 * screen opens. parkedIn optionally posts a tracking insert to the stub garage server, keeps the
 * returned record id, and sets the preferences a parked car would have. findMyCar starts the
 * search and keeps feeding beacons until the listener reports the dialog's dismissal and an
 * activity start is queued. close() runs after each test and sets the parked bay back to status 1.
 * The last test sends a second message to an open pop-up.
 */
package com.valbevel.pcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.valbevel.SdkTestHost;
import com.valbevel.module.R;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.module.activity.popUp.MsgActivity;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.NSEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServerTestRunner;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/** Find my car (startFindMyCar) with the phone on floor B2: the car on B2, on B3, or no parking record. */
@RunWith(ServerTestRunner.class)
public class FindMyCarTest {
    /**
     * Set by each test. It can still be null in close() when a test fails before creating it.
     */
    SdkTestHost host;
    /**
     * Filled by the listener set in parkedIn. findMyCar waits on it and asserts its last entry.
     */
    final List<String> told = new ArrayList<>(); // what the SDK told the host

    /**
     * Stays empty when parkedIn is given no floor, because no bay is then taken.
     */
    String parkedBay = "";

    @After
    public void close() throws Exception {
        if (host != null) host.close();
        // Runs after host.close(), so the SDK is stopped before the store changes.
        stubserver.Garage.setBayStatus(SdkTestHost.server().store, parkedBay, 1); // the car has left
    }

    /** The SDK of a member whose car's tracking record (made by the garage server's tracking insert) is in the given bay. */
    private void parkedIn(String floor, String space) throws Exception {
        host = new SdkTestHost("M1000002");
        // The listener is an anonymous SdkHost that overrides only the dismissal callback,
        // recording it in told.
        host.sdk.setOnValbeVelListener(new SdkHost() {
            public void onFindMyCarDialogDismiss() {
                told.add("dismiss");
            }
        });
        PreferencesDao prefs = new PreferencesDao(host.activity);
        // With a null floor nothing is posted and no record id is stored, so the server has no
        // parking record for the member.
        if (floor != null) {
            // One P_data entry: the floor, area A, the bay id, E of 30 and a time string.
            String pData = "[{\"floor\":\"" + floor + "\",\"area\":\"A\",\"id\":\"" + space + "\",\"E\":30,\"time\":\"t\"}]";
            String reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(SdkTestHost.server().base() + "garage/local.php?page=parking_tracking_insert"))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("memberID=M1000002&N_data=%5B%5D&P_data="
                            + URLEncoder.encode(pData, "UTF-8") + "&reserved_id=&reserved_device=&locker_ip=&locker_off=-1&isOutGate=no")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // Bay 002 is taken as area A and any other bay as area B, e.g. B3 + A + 002 = B3A002
            // and B2 + B + 003 = B2B003.
            parkedBay = floor + (space.equals("002") ? "A" : "B") + space;
            // The regex keeps only the recordID value from the JSON reply. If that key is absent,
            // the whole reply is stored unchanged.
            prefs.setRecordId(reply.replaceAll(".*\"recordID\":\"([^\"]+)\".*", "$1"));
        }
        // The preferences are written directly to the state that follows a tracking insert and its
        // sync.
        prefs.setCarPositionState(NSEnum.InLot_InParkingSpace.getVal()); // as after the tracking insert and its sync
        prefs.setTrackingInsert(true);
        prefs.setTrackingInsertFinish(true);
    }

    /** startFindMyCar while the phone keeps hearing B2's lane: the screen it opens, once the dialog is dismissed. */
    private Intent findMyCar() throws InterruptedException {
        assertEquals("", host.sdk.startFindMyCar());
        // Wall-clock limit of 8 s.
        long end = System.currentTimeMillis() + 8000; // before search.car.wait.scan.time (10 s) ends the search
        // The loop needs both a recorded dismissal and a queued activity start.
        // peekNextStartedActivity leaves the intent queued for getNextStartedActivity to take
        // afterwards.
        while (System.currentTimeMillis() < end && (told.isEmpty() || shadowOf(host.activity.getApplication()).peekNextStartedActivity() == null)) {
            // B2_N_2 is heard stronger than B2_N_1, so the phone is placed nearer beacon 2.
            host.hear("B2_N_2", -60);
            host.hear("B2_N_1", -70);
            SdkTestHost.idle(1, () -> false);
        }
        // If the loop timed out with nothing told, get(-1) throws instead of failing this assert.
        assertEquals("dismiss", told.get(told.size() - 1));
        return shadowOf(host.activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void carOnThePhonesFloorOpensTheMap() throws Exception {
        parkedIn("B2", "003");
        // The car is on the phone's floor, B2, so the map screen opens instead of a message.
        assertEquals(NavergationActivity.class.getName(), findMyCar().getComponent().getClassName());
    }

    @Test
    public void carOnAnotherFloorShowsItsFloorAndBay() throws Exception {
        parkedIn("B3", "002");
        Intent shown = findMyCar();
        assertEquals(MsgActivity.class.getName(), shown.getComponent().getClassName());
        // The content extra names the other floor and the bay.
        assertEquals("Your car: B3, bay 002", shown.getStringExtra("content"));
    }

    @Test
    public void noParkingRecordSaysSo() throws Exception {
        parkedIn(null, null);
        Intent shown = findMyCar();
        assertEquals(MsgActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("No parking record. Press I have parked after parking next time.", shown.getStringExtra("content"));
    }

    @Test
    public void aSecondMessageToTheOpenPopUpShowsItsOwnText() throws Exception {
        host = new SdkTestHost("M1000002");
        // The first message starts MsgActivity, which is then built and set up from that queued
        // intent.
        ToolUtils.showMessageActivity(host.activity, "", "No parking record.", "OK");
        ActivityController<MsgActivity> popUp = Robolectric.buildActivity(MsgActivity.class,
                shadowOf(host.activity.getApplication()).getNextStartedActivity()).setup();
        // The second message's intent is delivered to the same controller through newIntent
        // instead of a new activity being built. Its text must then show in the latest dialog.
        ToolUtils.showMessageActivity(host.activity, "", "Your car: B3, bay 002", "OK"); // reaches the open pop-up (singleTop)
        popUp.newIntent(shadowOf(host.activity.getApplication()).getNextStartedActivity());
        assertEquals("Your car: B3, bay 002", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ND_LL_LL_Content_TV)).getText().toString());
    }
}
