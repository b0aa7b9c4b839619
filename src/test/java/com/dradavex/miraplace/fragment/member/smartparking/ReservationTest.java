/*
 * Books a bay through ParkingReservationActivity, opened from the dashboard, and checks three
 * outcomes. A free booking is confirmed with its bay, floor and a time. A car whose model fits no
 * bay gets a dialog and no reservation. The detail of a reservation whose car has entered is
 * labelled "Please park within". openForm creates each member with one default car and brings the
 * form to the point of submitting, with the terms box ticked. Stored reservations are then read
 * back to compare with the screens.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingReservationActivity;
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingReservationDetailFragment;
import com.dradavex.miraplace.widget.MiraCheckBox;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;

/** Reserving a bay from the dashboard: the form with the member's saved car, booking and confirmation. */
@RunWith(ServerTestRunner.class)
public class ReservationTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    /**
     * The octopus number is built from the name's length: "resfree" has 7 letters and gives
     * 77007001. The plate is the upper-cased name plus 1, as in RESFREE1.
     */
    private static ParkingReservationActivity openForm(String name, String model) throws Exception {
        String email = member(name, "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"7700" + name.length() + "001\","
                + "\"cars\": [{\"carPlate\": \"" + name.toUpperCase() + "1\", \"brand\": \"1\", \"model\": \"" + model + "\", \"isDefaultCar\": \"1\"}]}");
        MainActivity main = login(email);
        SmartParkingMainFragment dashboard = openDashboard(main);
        // Waits for the dashboard's octopusNumber field before tapping the reservation card, and
        // then for the form's saved-car section to show, so the member's car is on the form when
        // it is submitted.
        await(() -> field(dashboard, "octopusNumber") != null);
        ParkingReservationActivity form = tapAndStart(main,
                dashboard.requireView().findViewById(R.id.cv_smart_parking_parking_reservation), ParkingReservationActivity.class);
        await(() -> form.findViewById(R.id.ll_parking_reservation_has_saved_car_section).isShown());
        ((MiraCheckBox) form.findViewById(R.id.checkbox_parking_reservation_tnc)).setChecked(true);
        // The terms box is already ticked when the form is returned, so each test only has to
        // press the header's right button to submit.
        return form;
    }

    @Test
    public void aFreeBookingIsConfirmedWithBayFloorAndCountdown() throws Exception {
        ParkingReservationActivity form = openForm("resfree", "101");
        form.findViewById(R.id.tv_header_right).performClick();

        // Confirmation is judged by the fragment container switching to the detail fragment; only
        // then is the first stored reservation read.
        await(() -> form.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ParkingReservationDetailFragment);
        JsonObject booked = reservations("resfree").get(0).getAsJsonObject();
        assertEquals("SUCCESS", booked.get("payment_result").getAsString());
        // The lot text is awaited until it contains the booked space_name, and it must also
        // contain the stored floor.
        await(() -> form.<android.widget.TextView>findViewById(R.id.tv_parking_reservation_detail_parking_lot).getText().toString()
                .contains(booked.get("space_name").getAsString()));
        String lot = form.<android.widget.TextView>findViewById(R.id.tv_parking_reservation_detail_parking_lot).getText().toString();
        assertTrue(lot, lot.contains(booked.get("floor").getAsString()));
        // The valid-in text must contain a time of the form 01:45: two digits, a colon, two
        // digits.
        assertTrue(form.<android.widget.TextView>findViewById(R.id.tv_parking_reservation_detail_valid_in).getText().toString().matches(".*\\d\\d:\\d\\d.*"));
    }

    @Test
    public void aCarNoBayFitsGetsTheNoVacancyMessage() throws Exception {
        // The extra model is added while holding the store's monitor, the same lock taken below
        // when the gate test changes a reservation.
        synchronized (EParking.server().store) { // a model longer than every bay, for this test's car only
            JsonObject brand = EParking.server().store.data("parking").getAsJsonObject().getAsJsonArray("brands").get(0).getAsJsonObject();
            brand.getAsJsonArray("models").add(JsonParser.parseString("{\"id\": \"199\", \"CarModel\": \"Coaster\", \"EVType\": \"N\", \"size\": [7000, 2100, 2600]}"));
        }
        ParkingReservationActivity form = openForm("resfull", "199");
        form.findViewById(R.id.tv_header_right).performClick();

        // A car that fits no bay is seen only as a dialog with this text, and no reservation may
        // be stored for the member.
        awaitDialog("no bay is available");
        assertEquals(0, reservations("resfull").size());
    }

    /** The detail of a reservation whose car is in the gate asks to park within the time left, not to arrive, also after the texts are set again. */
    @Test
    public void theDetailOfAReservationInTheGateAsksToParkWithin() throws Exception {
        String email = member("ingate", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77006001\","
                + "\"cars\": [{\"carPlate\": \"GATE1\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"}]}");
        reservation("ingate", "GATE1");
        // The entry returned by enter gives its entryTime, which is copied onto the stored
        // reservation as enter_time. The test then expects the app to report the reservation as
        // isInGate.
        JsonObject entered = enter("GATE1", "77006001", 2);
        synchronized (EParking.server().store) {
            reservations("ingate").get(0).getAsJsonObject().addProperty("enter_time", entered.get("entryTime").getAsString());
        }
        MainActivity main = login(email);
        SmartParkingMainFragment dashboard = openDashboard(main);
        await(() -> MiraApplication.getParkingReservation() != null && MiraApplication.getParkingReservation().isInGate());
        dashboard.requireView().findViewById(R.id.cv_smart_parking_parking_reservation).performClick();
        await(() -> top(main) instanceof ParkingReservationDetailFragment
                && text(top(main), R.id.tv_parking_reservation_detail_valid_in_label).equals("Please park within"));
        broadcast("broadcast_language_change"); // the texts set again, as a language change does
        // The label must still read "Please park within" after the texts are set again.
        assertEquals("Please park within", text(top(main), R.id.tv_parking_reservation_detail_valid_in_label));
    }
}
