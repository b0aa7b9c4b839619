/*
 * Runs the bill flow end to end on the shared e-parking stub server. A member with one car and an
 * Octopus number gets a parking record entered 95 minutes ago, and a shop code is put in the
 * server's store; the member then logs in and opens the bill from the dashboard. The record page's
 * entry time, fee and duration are checked. The same shop barcode is then fed twice through the
 * redemption scanner: the first scan closes the scanner, and the second brings up a used-barcode
 * dialog and leaves the scanner open.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.smartparking.bill.MyBillFragment;
import com.dradavex.miraplace.fragment.member.smartparking.bill.MyBillParkingRecordFragment;
import com.dradavex.miraplace.fragment.member.smartparking.bill.SmartParkRedemptionScannerActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.ServerTestRunner;

/** My bill: the parking record with its duration, fee and entry time; a shop's barcode redeems free parking once. */
@RunWith(ServerTestRunner.class)
public class BillTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    /** From the bill's "use a shop's barcode", confirmed, the scanner reads the code. */
    private static SmartParkRedemptionScannerActivity scan(MainActivity main, MyBillFragment bill, String code) throws Exception {
        bill.requireView().findViewById(R.id.tv_use_barcode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records the scanner intent instead of launching it, so the test builds the
        // scanner activity from that intent itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        SmartParkRedemptionScannerActivity scanner = Robolectric.buildActivity(SmartParkRedemptionScannerActivity.class, next).setup().get();
        // The scanner view keeps its callback in a private field; reflection reaches it so a
        // decoded CODE_128 result can be delivered without a camera.
        java.lang.reflect.Field f = BarcodeView.class.getDeclaredField("callback");
        f.setAccessible(true);
        ((BarcodeCallback) f.get(scanner.findViewById(R.id.bv_scanner))).barcodeResult(
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null));
        return scanner;
    }

    @Test
    public void billThenShopBarcodeRedeemedOnce() throws Exception {
        String email = member("bill", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77005001\","
                + "\"cars\": [{\"carPlate\": \"BIL1\", \"brand\": \"1\", \"model\": \"101\", \"isDefaultCar\": \"1\"}]}");
        // 95 minutes before now gives a duration of 01:35, which the later check matches by its
        // "01:3" prefix so a minute passing during the test does not break it.
        JsonObject record = enter("BIL1", "77005001", 95);
        // The store is shared with the server's threads, so the shop code is added under its lock,
        // as the EParking helpers also do.
        synchronized (EParking.server().store) { // a shop's code of this test's own
            EParking.server().store.data("parking").getAsJsonObject().getAsJsonArray("shopParkingCodes").add(com.google.gson.JsonParser.parseString(
                    "{\"code\": \"EPBILL0001\", \"hours\": 1, \"expiry\": \"2099-12-31 23:59:59\"}"));
        }
        MainActivity main = login(email);
        SmartParkingMainFragment dashboard = openDashboard(main);
        dashboard.requireView().findViewById(R.id.cv_smart_parking_check_bill).performClick();
        idle();
        MyBillFragment bill = (MyBillFragment) top(main);
        // The bill loads its records asynchronously; a non-empty private bills list shows the
        // reply has arrived before the record page is read.
        await(() -> field(bill, "bills") != null && !((List<?>) field(bill, "bills")).isEmpty());
        idle();
        Fragment page = bill.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyBillParkingRecordFragment).findFirst().get();
        assertEquals(record.get("entryTime").getAsString(), text(page, R.id.tv_check_bill_entry_time));
        assertTrue(text(page, R.id.tv_check_bill_accumulated_parking_fee), text(page, R.id.tv_check_bill_accumulated_parking_fee).endsWith("40"));
        assertTrue(text(page, R.id.tv_check_bill_parking_duration).startsWith("01:3"));

        SmartParkRedemptionScannerActivity first = scan(main, bill, "EPBILL0001");
        // A successful redemption is seen as the scanner finishing itself.
        await(first::isFinishing);
        // Same code again: the server must refuse it, and the app shows the used-barcode message
        // from its own strings while the scanner stays open.
        SmartParkRedemptionScannerActivity second = scan(main, bill, "EPBILL0001");
        awaitDialog(com.dradavex.miraplace.Language.getString("redeem_free_parking_used_barcode", second));
        assertEquals(false, second.isFinishing());
    }
}
