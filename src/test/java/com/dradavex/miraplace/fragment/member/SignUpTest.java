/*
 * Drives MemberSignUpActivity from the card's sign-up button against the stub server. The
 * verification code is read straight from the server's store, under "signUp:" plus the e-mail,
 * instead of from a mailbox. signUpForm fills every field, first with a confirmation that differs
 * only in case to raise the mismatch dialog. It then submits again and waits until a code exists
 * and the code screen's first box is in the layout. Each test builds its e-mail from
 * System.nanoTime() so runs against one server do not reuse an address.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.activity.MemberSignUpActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ServerTestRunner;
import stubserver.StubServer;
import stubserver.TestServer;

/** Sign up from the My Account card with the code the server e-mailed, then the card of the new member. */
@RunWith(ServerTestRunner.class)
public class SignUpTest {
    static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = TestServer.start();
    }

    /** The sign-up form filled in and submitted; returns the activity on the code screen. */
    static MemberSignUpActivity signUpForm(Intent i, String email) {
        MemberSignUpActivity s = Robolectric.buildActivity(MemberSignUpActivity.class, i).setup().get();
        until(() -> s.findViewById(R.id.sv_signup).getVisibility() == View.VISIBLE);
        s.findViewById(R.id.tv_signup_salute).performClick();
        pick(2);
        type(s, R.id.et_first_name, "Nina");
        type(s, R.id.et_surname, "Wong");
        s.findViewById(R.id.tv_dob_month).performClick();
        pickBirthday(2, 29);
        s.findViewById(R.id.tv_country).performClick();
        pick(0); // Hong Kong, which the app puts first
        type(s, R.id.et_mobile, "61234567");
        type(s, R.id.et_email, email);
        type(s, R.id.et_pwd, "Nina2024");
        type(s, R.id.et_pwd_confirm, "nina2024");
        s.findViewById(R.id.iv_tnc_checkbox).performClick();
        s.findViewById(R.id.tv_header_right).performClick();
        until(() -> shows("The passwords do not match.")); // the confirmation differs in case only
        button(DialogInterface.BUTTON_POSITIVE);
        type(s, R.id.et_pwd_confirm, "Nina2024");
        s.findViewById(R.id.tv_header_right).performClick();
        until(() -> server.store.codes.containsKey("signUp:" + email) && s.findViewById(R.id.et_veri_num1) != null);
        return s;
    }

    static void typeCode(Activity s, String code) {
        int[] boxes = {R.id.et_veri_num1, R.id.et_veri_num2, R.id.et_veri_num3, R.id.et_veri_num4};
        // Puts one character in each of the four boxes; the code must have at least four
        // characters or substring throws.
        for (int k = 0; k < 4; k++) type(s, boxes[k], code.substring(k, k + 1));
    }

    @Test
    public void signUpWithTheEmailedCodeThenTheCardShowsTheNewMember() {
        MainActivity a = open();
        // touch() sends a real down and up pair rather than performClick; the started intent is
        // captured next.
        touch(a.findViewById(R.id.iv_signup_button));
        Intent i = started(a, MemberSignUpActivity.class);
        String email = "nina" + System.nanoTime() + "@example.com";
        MemberSignUpActivity s = signUpForm(i, email);
        // Uses the code the server stored for this e-mail when the form was submitted.
        typeCode(s, server.store.codes.get("signUp:" + email));
        until(() -> shows("Welcome! Your membership is ready."));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Forwards the sign-up's own result intent so MainActivity updates the card, which shows
        // the name surname first.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        until(() -> shows("Wong Nina"));
    }

    /** A wrong code is refused; back on the form, its intro shows again. */
    @Test
    public void aWrongCodeIsRefused() {
        MainActivity a = open();
        touch(a.findViewById(R.id.iv_signup_button));
        String email = "nora" + System.nanoTime() + "@example.com";
        MemberSignUpActivity s = signUpForm(started(a, MemberSignUpActivity.class), email);
        String code = server.store.codes.get("signUp:" + email);
        // Picks a code certain to differ from the real one: 0000, unless that is the real code, in
        // which case 1111.
        typeCode(s, code.equals("0000") ? "1111" : "0000");
        until(() -> shows("The code is incorrect."));
        // The refused code must leave no member created on the server for this e-mail.
        assertEquals(null, server.store.memberByEmail(email));
        button(DialogInterface.BUTTON_POSITIVE);
        s.onBackPressed(); // back on the form, its intro shows again
        until(() -> s.findViewById(R.id.et_veri_num1) == null && shows("Join MiraPlace membership: earn points on every purchase."));
    }
}
