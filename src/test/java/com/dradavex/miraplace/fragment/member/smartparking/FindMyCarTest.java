package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertFalse;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerTestRunner;

/**
 * Find my car from the dashboard while the car is not parked in a bay: the parking SDK cannot start it, and the
 * member is told so; the progress dialog goes.
 */
@RunWith(ServerTestRunner.class)
public class FindMyCarTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    @Test
    public void findMyCarWithNoParkedCarCannotStart() throws Exception {
        String email = member("findcar", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77010001\", \"cars\": []}");
        MainActivity main = login(email);
        SmartParkingMainFragment dashboard = openDashboard(main);
        dashboard.requireView().findViewById(R.id.cv_smart_parking_find_my_car).performClick();

        awaitDialog("Find my car cannot start now.");
        broadcast("parking_find_my_car_dismiss");
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
    }
}
