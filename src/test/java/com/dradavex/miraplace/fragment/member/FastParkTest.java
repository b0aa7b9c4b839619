package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.smartparking.SmartParkingMainFragment;
import com.dradavex.miraplace.fragment.member.smartparking.fastpark.ReservedFastParkDetailFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import stubserver.ServerTestRunner;
import stubserver.Store;
import stubserver.StubServer;
import stubserver.TestServer;

/** Fast Park request with plate and phone (info saved), its status and countdown (detail and e-parking banner, which
 * opens it), cancel, redeem again. */
@RunWith(ServerTestRunner.class)
public class FastParkTest {
    static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = TestServer.start();
    }

    /** Requests Fast Park from the gift list's tile; the app ends on the request's status. */
    static void request(MainActivity a) {
        a.findViewById(R.id.tv_label_member_card_gift_redemption_more).performClick();
        GiftTest.openGift(a, "F1", "Fast Park");
        type(a, R.id.et_fastpark_plate, "mp1234");
        type(a, R.id.et_fastpark_phone, "91112222");
        a.findViewById(R.id.tv_fastpark_save).performClick();
        until(() -> shows("Saved."));
        button(DialogInterface.BUTTON_POSITIVE);
        until(() -> MiraApplication.mFastParkStatusResult != null);
        GiftTest.redeem(a);
        until(() -> shows("Use 100 points for Fast Park?"));
        button(DialogInterface.BUTTON_POSITIVE);
        until(() -> shows("Fast Park requested."));
        button(DialogInterface.BUTTON_POSITIVE);
        until(() -> top(a) instanceof ReservedFastParkDetailFragment && shows("Car plate: MP1234") && shows("Pending"));
    }

    /** Moves the member's request back in time, as if made that many seconds ago. */
    static void madeAgo(long seconds) {
        JsonArray requests = server.store.data("parking").getAsJsonObject().getAsJsonObject("fastPark").getAsJsonArray("requests");
        JsonObject q = requests.get(requests.size() - 1).getAsJsonObject();
        q.addProperty("created_at", LocalDateTime.now().minusSeconds(seconds).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Test
    public void requestCountdownOnDetailAndBannerThenCancel() {
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        JsonObject mia = server.store.memberByEmail("mia@example.com");
        int points = Store.points(mia);
        request(a);
        assertEquals(points - 100, Store.points(mia));
        madeAgo(70); // accepted 10 s ago: 890 of the 900 seconds left
        until(() -> shows("Ready") && ((TextView) a.findViewById(R.id.tv_fastpark_detail_time)).getText().toString().matches("1[0-4]:\\d\\d"));

        container(a).pushFragment(new SmartParkingMainFragment());
        until(() -> texts(null).matches("(?s).*Time left: 00:1[0-4]:\\d\\d.*")); // seconds, not milliseconds
        a.findViewById(R.id.cl_fast_park_banner).performClick(); // the banner opens the member's Fast Park

        until(() -> top(a) instanceof ReservedFastParkDetailFragment && a.findViewById(R.id.tv_fastpark_cancel).isShown()
                && shows("Show the QR code at the Customer Service Counter.")); // its gift's detail loaded
        a.findViewById(R.id.tv_fastpark_cancel).performClick();
        until(() -> shows("Cancel this Fast Park request?"));
        button(DialogInterface.BUTTON_POSITIVE);
        until(() -> shows("Cancelled: 100 points returned."));
        assertEquals(points, Store.points(mia));
    }

    /** The gift list asks for the status without a member ID; the answer, for the member logged in on the phone, fills
     * the Fast Park form with her remembered plate and phone. */
    @Test
    public void theGiftListsStatusFillsTheRememberedPlateAndPhone() {
        JsonObject mia = server.store.memberByEmail("mia@example.com");
        synchronized (server.store) { // what her earlier request with "remember me" left
            JsonObject members = server.store.data("parking").getAsJsonObject().getAsJsonObject("members");
            if (!members.has(mia.get("memberID").getAsString())) members.add(mia.get("memberID").getAsString(), JsonParser.parseString("{\"TouchfreeStatus\": \"disable\"}"));
            members.getAsJsonObject(mia.get("memberID").getAsString()).add("fastParkInfo",
                    JsonParser.parseString("{\"car_plate_name\": \"fy2468\", \"contact_phone\": \"93334444\", \"remember_me\": true}"));
        }
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        a.findViewById(R.id.tv_label_member_card_gift_redemption_more).performClick();
        GiftTest.openGift(a, "F1", "Fast Park");
        until(() -> ((TextView) a.findViewById(R.id.et_fastpark_plate)).getText().length() > 0);
        assertEquals("FY2468", ((TextView) a.findViewById(R.id.et_fastpark_plate)).getText().toString());
        assertEquals("93334444", ((TextView) a.findViewById(R.id.et_fastpark_phone)).getText().toString());
    }

    @Test
    public void aTimedOutRequestCanBeRedeemedAgain() {
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        request(a);
        madeAgo(60 + 900 + 5);
        until(() -> shows("Redeem again"));
        a.findViewById(R.id.tv_fastpark_cancel).performClick();
        until(() -> top(a) instanceof GiftDetailFragment && a.findViewById(R.id.et_fastpark_plate) != null && shows("Fast Park"));
    }
}
