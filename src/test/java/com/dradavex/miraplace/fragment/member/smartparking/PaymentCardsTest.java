/*
 * Takes one member through the payments screen to add a card, change its expiry and delete it.
 * Each step runs in its own EditPaymentActivity, started from the payments list, and the stored
 * card is checked after each save. The member "cardm" starts with no cars and no cards. Each edit
 * screen's result is handed back to MainActivity with receiveResult, so the list can show the
 * change.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.smartparking.payment.EditPaymentActivity;
import com.dradavex.miraplace.fragment.member.smartparking.payment.PaymentsFragment;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerTestRunner;

/** My payment: adding a card (encrypted command), changing its expiry, deleting it. */
@RunWith(ServerTestRunner.class)
public class PaymentCardsTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    /**
     * Reads the first entry of the cards array returned by parking("cardm"). It throws while that
     * array is empty, so it is only called once the add has finished.
     */
    private static JsonObject card() throws Exception {
        return parking("cardm").getAsJsonArray("cards").get(0).getAsJsonObject();
    }

    @Test
    public void addEditAndDeleteACard() throws Exception {
        String email = member("cardm", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77004001\", \"cars\": [], \"cards\": []}");
        MainActivity main = login(email);
        SmartParkingMainFragment dashboard = openDashboard(main);
        dashboard.requireView().findViewById(R.id.cv_smart_parking_my_payment).performClick();
        idle();
        PaymentsFragment payments = (PaymentsFragment) top(main);
        // A non-null isTouchFreeOn field on the payments fragment is the sign waited for before
        // the add tap.
        await(() -> field(payments, "isTouchFreeOn") != null);

        EditPaymentActivity add = tapAndStart(main, payments.requireView().findViewById(R.id.tv_my_payment_add_new_card), EditPaymentActivity.class);
        // started holds the intent that tapAndStart launched. It is kept because receiveResult
        // below must be given that same intent.
        Intent addIntent = started;
        add.<EditText>findViewById(R.id.et_credit_card_number).setText("4111 1111 1111 1111");
        add.<EditText>findViewById(R.id.et_credit_card_expiry_date).setText("12/30");
        add.findViewById(R.id.tv_header_right).performClick();
        await(add::isFinishing);
        // The stored number keeps the first six and last four digits and masks the rest: 4111 1111
        // 1111 1111 becomes 411111xxxxxx1111.
        assertEquals("411111xxxxxx1111", card().get("number").getAsString());
        // Hands the add screen's result intent to MainActivity as its returned result. The wait
        // for one row in the cards container comes after this.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        LinearLayout list = payments.requireView().findViewById(R.id.ll_my_payments_cards_container);
        await(() -> list.getChildCount() == 1);

        EditPaymentActivity edit = tapAndStart(main, list.getChildAt(0), EditPaymentActivity.class);
        Intent editIntent = started;
        edit.<EditText>findViewById(R.id.et_credit_card_expiry_date).setText("11/31");
        edit.findViewById(R.id.tv_header_right).performClick();
        await(edit::isFinishing);
        // The expiry typed as 11/31 is stored without the slash, as 1131.
        assertEquals("1131", card().get("expiry").getAsString());
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();

        // The same first row is tapped again; the list still holds a single card at index 0.
        EditPaymentActivity delete = tapAndStart(main, list.getChildAt(0), EditPaymentActivity.class);
        // The delete tap raises an AlertDialog, and clicking its positive button sends the delete.
        // Once the screen finishes, the stored cards array must be empty.
        delete.findViewById(R.id.tv_edit_credit_card_delete_card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(delete::isFinishing);
        assertEquals(0, parking("cardm").getAsJsonArray("cards").size());
    }
}
