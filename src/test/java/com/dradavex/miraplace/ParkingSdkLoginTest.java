/*
 * Runs the app's real login, SDK and reservation calls against the local stub server under
 * Robolectric, then checks what the parking SDK stored and the reservation MiraApplication holds.
 * Every wait goes through idle, which pumps the main looper while the server answers on other
 * threads. login runs first in each test because the SDK start and the reservation requests both
 * need the session it creates.
 */
package com.dradavex.miraplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dradavex.miraplace.api.APIManager;
import com.valbevel.pcore.Valbevel;
import com.valbevel.utils.database.PreferencesDao;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** The parking SDK in the app: started for the member who logs in, released on logout. */
@RunWith(ServerTestRunner.class)
public class ParkingSdkLoginTest {

    /**
     * Polls the condition, idling the main looper and sleeping 20 ms between checks, until it
     * holds or the seconds run out. It returns quietly on timeout, so callers assert afterwards.
     * For example, idle(3, () -> false) just runs the looper for about three seconds.
     */
    static void idle(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /** Amy logged in through the app's login call. */
    static Activity login() throws InterruptedException {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An empty key means the start-up request has not come back yet, so this wait keeps the
        // login call from going out before the key is stored.
        idle(20, () -> !Preferences.getAuthKey(activity).isEmpty()); // the app's start asks Gravitas for its key
        // The one-element array lets the lambdas record the result. null means no answer yet, and
        // an error counts as a failed login.
        Boolean[] loggedIn = {null};
        APIManager.INSTANCE.loginLBMSThenGravitas(activity, "amy@example.com", "amy12345").subscribe(ok -> loggedIn[0] = ok, e -> loggedIn[0] = false);
        idle(20, () -> loggedIn[0] != null);
        assertTrue(loggedIn[0]);
        return activity;
    }

    @Test
    public void loginStartsTheSdkForTheMemberAndLogoutReleasesIt() throws Exception {
        Activity activity = login();

        MiraApplication.instance.startValbeVelSDK(activity); // as the login screen does after the login
        idle(20, Valbevel::isInstance);
        PreferencesDao sdk = new PreferencesDao(activity);
        assertEquals("M1000001", sdk.getMemberID());
        assertEquals("EN", sdk.getLanguage());

        MiraApplication.instance.stopValbeVelSDK(); // as the logout does
        assertFalse(Valbevel.isInstance());
    }

    @Test
    public void reservationRefreshedThenCancelledThroughTheApp() throws Exception {
        Activity activity = login();
        assertEquals(Arrays.asList("D0:39:72:A4:10:01", "D0:39:72:A4:10:02"), MiraApplication.innerParkingBeaconMacAddresses); // fetched at the app's start
        // Books a reservation directly on the CRS stub with the session's token, outside the app,
        // and pulls reserve_id out of the JSON with a regex. If the field were missing, replaceAll
        // would leave the whole body, and the check below would fail.
        String booked = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8390/crs/app.php?page=reserve_set"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("access_token="
                        + Preferences.getCRSToken(activity) + "&lan=EN&carPlate=AB1234&specialNeed=")).build(), HttpResponse.BodyHandlers.ofString()).body()
                .replaceAll(".*\"reserve_id\":\"([^\"]+)\".*", "$1");
        MiraApplication.instance.refreshParkingReservationRecord();
        idle(10, () -> booked.equals(MiraApplication.getParkingReservation().getReserveId()));
        assertEquals(booked, MiraApplication.getParkingReservation().getReserveId());

        MiraApplication.instance.cancelParkingReservation(booked);
        // Gives the cancel request about three seconds, since there is no condition to poll for
        // it.
        idle(3, () -> false);
        MiraApplication.instance.refreshParkingReservationRecord(); // CRS has no reservation for her now
        idle(10, () -> MiraApplication.getParkingReservation().getReserveId() == null);
        assertNull(MiraApplication.getParkingReservation().getReserveId());
    }
}
