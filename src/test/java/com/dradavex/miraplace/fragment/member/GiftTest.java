/*
 * Logs in through the member helpers and works through the gift list: its tab filters, then an
 * H-Coins gift at 200 points and the Cinema Ticket at 300 points. After each confirm dialog it
 * checks the new balance on screen and, for the ticket, in the stub store. The ticket reservation
 * then appears in the wallet list, and its QR image must decode to the stored redeem code. A new
 * member with no points is refused, and no wallet entry is created. openGift and redeem are also
 * used by other test classes.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.api.ApiResultClass;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.Store;
import stubserver.StubServer;
import stubserver.TestServer;

/** The gift list and its tabs, reserving with H-Coins and with points, the wallet and the pick-up QR; reserving past the points. */
@RunWith(ServerTestRunner.class)
public class GiftTest {
    static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = TestServer.start();
    }

    /**
     * The gift's row must be present before it is clicked, and the check after the click requires
     * tvRedeem to be set, so redeem can click it straight away.
     */
    static void openGift(MainActivity a, String id, String name) {
        until(() -> top(a) instanceof GiftListFragment && row(a.findViewById(R.id.recyclerview), id) != null);
        row(a.findViewById(R.id.recyclerview), id).performClick();
        until(() -> top(a) instanceof GiftDetailFragment && shows(name) && ((GiftDetailFragment) top(a)).tvRedeem != null);
    }

    /** The names of the gifts the list holds (its tab's), in order. */
    static String names(MainActivity a) {
        java.util.List<String> names = new java.util.ArrayList<>();
        GiftListFragment list = (GiftListFragment) top(a);
        // Names come from the fragment's dataList rather than from its views, so rows scrolled off
        // screen still count, and a null list gives "[]".
        if (list.dataList != null) for (ApiResultClass.MiraGiftCouponListResultDataListItem item : list.dataList) names.add(item.name);
        // List.toString gives the "[a, b]" form that the tab assertions compare against.
        return names.toString();
    }

    static void redeem(MainActivity a) {
        ((GiftDetailFragment) top(a)).tvRedeem.performClick();
    }

    @Test
    public void reserveWithHCoinsAndPointsThenThePickUpQr() throws Exception {
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        JsonObject mia = server.store.memberByEmail("mia@example.com");
        int points = Store.points(mia);
        a.findViewById(R.id.tv_label_member_card_gift_redemption_more).performClick();
        until(() -> top(a) instanceof GiftListFragment && names(a).contains("Cinema Ticket") && names(a).contains("$50 Cash Coupon"));
        // Each tab is checked right after its click, with no wait, so the filter must act on the
        // list already loaded.
        a.findViewById(R.id.tv_gift_tab_coupon).performClick();
        assertEquals("[$50 Cash Coupon]", names(a));
        a.findViewById(R.id.tv_gift_tab_gift).performClick();
        assertEquals("[Cinema Ticket, VIP Lounge Pass]", names(a));
        // Going back to the All tab makes both the H1 and G1 rows available to openGift.
        a.findViewById(R.id.tv_gift_tab_all).performClick();

        openGift(a, "H1", "1,000 H-Coins");
        redeem(a);
        until(() -> shows("Use 200 points for H-Coins?"));
        button(DialogInterface.BUTTON_POSITIVE);
        // From a starting balance p, the H-Coins gift leaves p - 200, and the new balance must
        // show up as text on screen.
        until(() -> shows("200 points turned into H-Coins.") && shows(String.valueOf(points - 200)));
        button(DialogInterface.BUTTON_POSITIVE);
        a.onBackPressed();

        openGift(a, "G1", "Cinema Ticket");
        redeem(a);
        until(() -> shows("Use 300 points to reserve this gift?"));
        button(DialogInterface.BUTTON_POSITIVE);
        // Adding the ticket's 300 to the earlier 200 gives p - 500, checked both on screen and in
        // the store.
        until(() -> shows("Reserved with 300 points.") && shows(String.valueOf(points - 500)));
        assertEquals(points - 500, Store.points(mia));
        button(DialogInterface.BUTTON_POSITIVE);

        JsonArray wallet = mia.getAsJsonArray("_wallet");
        // The newest wallet entry is the reservation just made. Its id is the tag on its row in
        // the reserved list, and its redeem_code is what the QR must hold.
        JsonObject reserved = wallet.get(wallet.size() - 1).getAsJsonObject();
        until(() -> top(a) instanceof ReservedGiftListFragment && a.findViewById(R.id.recyclerview).findViewWithTag(reserved.get("id").getAsString()) != null);
        a.findViewById(R.id.recyclerview).findViewWithTag(reserved.get("id").getAsString()).performClick();
        until(() -> top(a) instanceof ReservedGiftDetailFragment && a.findViewById(R.id.iv_reserved_gift_detail_qrcode).isShown());
        assertEquals(reserved.get("redeem_code").getAsString(), qr(a.findViewById(R.id.iv_reserved_gift_detail_qrcode)));
    }

    @Test
    public void reservingPastThePointsIsRefused() throws Exception {
        // A newly created member starts with 0 points, which is less than the ticket's 300.
        String email = newMember("Sam");
        MainActivity a = open();
        loggedIn(a, email, "pass1234", "Test Sam");
        a.findViewById(R.id.tv_label_member_card_gift_redemption_more).performClick();
        openGift(a, "G1", "Cinema Ticket");
        redeem(a);
        until(() -> shows("Use 300 points to reserve this gift?"));
        button(DialogInterface.BUTTON_POSITIVE);
        until(() -> shows("You do not have enough points."));
        assertEquals(0, Store.points(server.store.memberByEmail(email)));
        // The wallet must be missing or empty, so the refused reservation left nothing behind.
        assertFalse(server.store.memberByEmail(email).has("_wallet") && server.store.memberByEmail(email).getAsJsonArray("_wallet").size() > 0);
    }
}
