/*
 * Runs the add-points path end to end. The shop list from the stub server is filtered through the
 * search box, and the chosen shop opens the upload screen. CameraActivity is built from the intent
 * the app started, and its result is passed back to MainActivity by hand. The points are then
 * checked both on screen and in the server's store, for a member created just for this test so the
 * 100 points are not mixed with other balances.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.CameraActivity;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.addpoint.SelectShopFragment;
import com.dradavex.miraplace.fragment.member.addpoint.UploadReceiptFragment;
import com.dradavex.miraplace.widget.SearchBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ServerTestRunner;
import stubserver.Store;
import stubserver.StubServer;
import stubserver.TestServer;

/** Add points from the card: find the shop, photograph the receipt with the camera, upload it; the points come. */
@RunWith(ServerTestRunner.class)
public class ReceiptUploadTest {
    static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void receiptPhotoUploadedForAShopAddsItsPoints() throws Exception {
        String email = newMember("Tina");
        MainActivity a = open();
        loggedIn(a, email, "pass1234", "Test Tina");
        a.findViewById(R.id.iv_add_point).performClick();
        until(() -> top(a) instanceof SelectShopFragment && shows("Urban Wear") && shows("Sunny Books"));
        ((SearchBox) a.findViewById(R.id.search_box)).getEditText().setText("sunny");
        // Typing "sunny" must narrow the adapter to exactly one row, so the row tagged 0 below is
        // the only one left.
        until(() -> !shows("Urban Wear") && ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 1);
        a.findViewById(R.id.recyclerview).findViewWithTag(0).performClick();
        until(() -> top(a) instanceof UploadReceiptFragment && shows("Sunny Books"));

        a.findViewById(R.id.iv_upload_receipt_receipt).performClick();
        Intent i = started(a, CameraActivity.class);
        // The permissions are granted after the intent is captured and before the camera activity
        // is set up, so its start-up finds both.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, i).setup().get();
        camera.findViewById(R.id.iv_shutter).performClick();
        until(() -> camera.findViewById(R.id.ll_preview).isShown());
        camera.findViewById(R.id.tv_usePhoto).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Robolectric does not return results itself, so the camera's result intent is handed to
        // MainActivity here. The submit button is then awaited as enabled.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

        until(() -> a.findViewById(R.id.tv_upload_receipt_submit).isEnabled());
        a.findViewById(R.id.tv_upload_receipt_submit).performClick();
        until(() -> shows("Submit this receipt?"));
        button(DialogInterface.BUTTON_POSITIVE);
        until(() -> shows("Receipt accepted: 100 points added."));
        // Store.points reads the balance kept by the server, so this proves the upload reached it
        // and not only the confirmation text.
        assertEquals(100, Store.points(server.store.memberByEmail(email)));
    }
}
