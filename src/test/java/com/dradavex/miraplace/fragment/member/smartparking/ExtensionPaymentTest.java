/*
 * Exercises extending a reservation and paying for it against the stub server. A member with one
 * car and a saved card gets a paid reservation, logs in, and opens the dashboard so the app loads
 * that reservation and its timer limit. The extension screen is then pushed directly, and the fee
 * is read for one hour and then for two. The card payment is confirmed twice: first it is declined
 * while Billing.approveCharges is false, then it is accepted once the flag is set. The server's
 * reservation record is checked after each try.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;

import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingExtendReservationFragment;
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingReservationPaymentFragment;
import com.dradavex.miraplace.widget.MiraCheckBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Billing;
import stubserver.ServerTestRunner;

/**
 * Extending a reservation: the fee from the server for the hours chosen, then a card charge, which billing declines
 * unless a test approves charges; Google Pay is not offered (not ready).
 */
@RunWith(ServerTestRunner.class)
public class ExtensionPaymentTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    /**
     * The header's right button opens the payment confirmation, and its positive button sends the
     * charge; the dialog must be the latest one shown.
     */
    private static void confirmAndPay(MainActivity main) {
        main.findViewById(R.id.tv_header_right).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void extensionFeeThenDeclinedThenApprovedCharge() throws Exception {
        String email = member("ext", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77003001\","
                + "\"cars\": [{\"carPlate\": \"EXT1\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"}],"
                + "\"cards\": [{\"tokenId\": \"TE1\", \"token\": \"4111110000003333\", \"number\": \"411111xxxxxx3333\", \"expiry\": \"1230\", \"cardStatus\": \"Default\"}]}");
        reservation("ext", "EXT1");
        MainActivity main = login(email);
        openDashboard(main);
        // The dashboard load must have set the app-wide reservation and a three-hour maximum
        // before the extension screen reads them.
        await(() -> "R-EP-ext".equals(MiraApplication.getParkingReservation().getReserveId())
                && MiraApplication.getParkingTimerInfo().getMaxHour() == 3);

        main.pushFragment(new ParkingExtendReservationFragment(), false, true, null);
        await(() -> top(main) instanceof ParkingExtendReservationFragment);
        ParkingExtendReservationFragment extend = (ParkingExtendReservationFragment) top(main);
        // The fee starts at one hour's 20; a single tap on add makes it two hours and 40, matching
        // the reserve_extend of "2" checked later.
        await(() -> text(extend, R.id.tv_extend_reservation_fee).contains("20"));
        extend.requireView().findViewById(R.id.iv_entend_hour_add).performClick();
        await(() -> text(extend, R.id.tv_extend_reservation_fee).contains("40"));
        ((MiraCheckBox) extend.requireView().findViewById(R.id.checkbox_parking_extend_reservation_tnc)).setChecked(true);
        main.findViewById(R.id.tv_header_right).performClick();
        await(() -> top(main) instanceof ParkingReservationPaymentFragment);

        ParkingReservationPaymentFragment pay = (ParkingReservationPaymentFragment) top(main);
        await(() -> pay.requireView().findViewById(R.id.ll_payment_method_has_saved_card_section).isShown());
        assertEquals(View.INVISIBLE, pay.requireView().findViewById(R.id.ll_googlepay).getVisibility());
        pay.requireView().findViewById(R.id.rb_payment_method_credit_card).performClick();
        confirmAndPay(main);
        awaitDialog("declined");
        // A declined charge must leave the server's extension count at "0".
        assertEquals("0", reservations("ext").get(0).getAsJsonObject().get("reserve_extend").getAsString());

        // This is a static flag read by the billing stub. It is reset in finally so that a failure
        // here cannot leave later tests approving charges.
        Billing.approveCharges = true;
        try {
            // The declined dialog is dismissed first so the next confirmation dialog becomes the
            // latest one for confirmAndPay.
            ShadowDialog.getLatestDialog().dismiss();
            confirmAndPay(main);
            await(() -> reservations("ext").get(0).getAsJsonObject().get("reserve_extend").getAsString().equals("2"));
            // Two hours at 20 each make 40.0, stored as reserve_cost once the charge succeeds.
            assertEquals("40.0", reservations("ext").get(0).getAsJsonObject().get("reserve_cost").getAsString());
        } finally {
            Billing.approveCharges = false;
        }
    }
}
