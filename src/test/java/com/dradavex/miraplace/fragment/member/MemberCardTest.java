/*
 * Checks the logged-in member card against the stub server's member: its QR face, the points
 * expiry pop-up and the benefits screen. The QR is read back by decoding the image view's bitmap,
 * and the pop-up is built by hand from the intent the app started. The second test clears a static
 * field of MiraApplication by reflection to reach the benefits with no membership texts.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.TextView;

import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.activity.MemberExpiryPopUpActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** The card's QR face (member ID, brightness up), the membership benefits and the points expiry pop-up. */
@RunWith(ServerTestRunner.class)
public class MemberCardTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void qrFaceBenefitsAndPointsExpiry() throws Exception {
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        touch(a.findViewById(R.id.iv_card_active_qr_icon));
        until(() -> a.findViewById(R.id.fl_member_card_container_2).isShown());
        // qr() decodes the shown bitmap with ZXing, so this checks the encoded member ID and not
        // just that an image is present.
        assertEquals("M1000031", qr(a.findViewById(R.id.iv_qrcode)));
        // A window brightness of 1f is the maximum, and the zero delta makes the comparison exact.
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);

        touch(a.findViewById(R.id.iv_card_face_qrcode_back_btn));
        until(() -> a.findViewById(R.id.tv_card_expiry_date).isShown());
        a.findViewById(R.id.tv_card_expiry_date).performClick();
        Intent i = started(a, MemberExpiryPopUpActivity.class);
        // Robolectric records started activities instead of launching them, so the pop-up is built
        // from the captured intent to read its texts.
        MemberExpiryPopUpActivity e = Robolectric.buildActivity(MemberExpiryPopUpActivity.class, i).setup().get();
        String popUp = texts(e.getWindow().getDecorView());

        assertTrue(popUp, popUp.contains("300") && popUp.contains("900"));
        a.findViewById(R.id.ll_bg).performClick();
        until(() -> top(a) instanceof MemberBenefitFragment && shows("Members: earn 1 point per $1."));
    }

    /** Tapping the card's name leaves it and the clipboard as they are; the benefits open before the membership texts have come. */
    @Test
    public void nameTapChangesNothingAndBenefitsOpenWithoutMembershipTexts() throws Exception {
        MainActivity a = open();
        loggedIn(a, "mia@example.com", "mia12345", "Lee Mia");
        TextView name = a.findViewById(R.id.tv_card_member_name);
        name.performClick();
        assertEquals("Lee Mia", name.getText().toString());
        assertFalse(a.getSystemService(ClipboardManager.class).hasPrimaryClip());

        Field en = MiraApplication.class.getDeclaredField("membershipTextEn");
        en.setAccessible(true);
        // The field is static, so the target object is null; nulling it makes the membership texts
        // look not yet loaded before ll_bg is tapped.
        en.set(null, null);
        a.findViewById(R.id.ll_bg).performClick();
        until(() -> top(a) instanceof MemberBenefitFragment);
    }
}
