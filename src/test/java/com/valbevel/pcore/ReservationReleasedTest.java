package com.valbevel.pcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valbevel.SdkTestHost;
import com.valbevel.module.fragment.parking.NavigationController;
import com.valbevel.utils.database.PreferencesDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.ServerTestRunner;

/** A reservation released on CRS while the member drives to it: the SDK drops it and opens the released notice. */
@RunWith(ServerTestRunner.class)
public class ReservationReleasedTest {

    @Test
    public void releasedWhileReserved() throws Exception {
        String token = SdkHost.server().store.crsToken("M1000001");
        SdkTestHost host = new SdkTestHost("M1000001");
        try {
            JsonObject booked = JsonParser.parseString(ReservationPopUpTest.crs("reserve_set", "access_token=" + token + "&lan=EN&carPlate=AB1234&specialNeed="))
                    .getAsJsonObject().getAsJsonObject("response").getAsJsonObject("reserve_data");
            PreferencesDao prefs = new PreferencesDao(host.activity);
            // In the lot, the map screen opens with the reservation: while it shows, the reserved bay's status is polled.
            host.openNavigation("B2_N_1", "B2_N_2");
            SdkHost.idle(20, () -> NavigationController.isReady() && !prefs.getEnterReserveData().isEmpty());
            ReservationPopUpTest.crs("reserve_cancel", "access_token=" + token + "&lan=EN&reserve_id=" + booked.get("reserve_id").getAsString());
            // the poll's answer is handled off the main thread: the notice's flag first, then the reservation dropped
            SdkHost.idle(15, () -> prefs.getIsReserveRelease() && prefs.getEnterReserveData().isEmpty());
            assertTrue(prefs.getIsReserveRelease());
            assertEquals("", prefs.getEnterReserveData());
        } finally {
            host.close();
        }
    }
}
