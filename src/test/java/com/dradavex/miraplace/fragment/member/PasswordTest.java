/*
 * Walks both password flows against the stub server, then checks the server's own store and not
 * just the screen. Each test registers a fresh member through newMember, so it has its own e-mail
 * and the known starting password pass1234. The forgotten-password test builds
 * ForgetPasswordActivity from the intent the login face started. It hands that activity's result
 * back to MainActivity by hand, since Robolectric does not pass results between activities itself.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.ForgetPasswordActivity;
import com.dradavex.miraplace.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ServerTestRunner;
import stubserver.Store;
import stubserver.StubServer;
import stubserver.TestServer;

/** Forgot password (temporary password, then the forced change) and change password from Settings. */
@RunWith(ServerTestRunner.class)
public class PasswordTest {
    /**
     * Kept static so the tests can read the server's store for password checks.
     */
    static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void forgotPasswordLogsInWithTheTemporaryOneThenForcesTheChange() throws Exception {
        String email = newMember("Olga");
        MainActivity a = open();
        a.findViewById(R.id.ll_signup_login1).performClick();
        a.findViewById(R.id.tv_forget_pwd).performClick();
        Intent i = started(a, ForgetPasswordActivity.class);
        ForgetPasswordActivity f = Robolectric.buildActivity(ForgetPasswordActivity.class, i).setup().get();
        until(() -> shows("Enter your e-mail and birthday"));
        type(f, R.id.et_forget_pwd_email, email);
        f.findViewById(R.id.tv_forget_pwd_dob).performClick();
        // Month 2, day 29 is the birth date that newMember registers (1988-02-29).
        pickBirthday(2, 29);
        f.findViewById(R.id.tv_header_right).performClick();
        until(() -> shows("Choose a new password")); // the change screen's own intro
        // Reached from the reset, the change screen hides the current-password field. On the
        // Settings path below, that field is shown and typed.
        assertEquals(View.GONE, f.findViewById(R.id.et_change_pwd_current).getVisibility());
        type(f, R.id.et_change_pwd_new, "Olga5678");
        type(f, R.id.et_change_pwd_confirm, "Olga5678");
        f.findViewById(R.id.tv_header_right).performClick();
        until(() -> shows("Your password has been changed."));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        assertTrue(Store.checkPassword(server.store.memberByEmail(email), "Olga5678"));
        // Delivers RESULT_OK to MainActivity as the finished activity would; the card then shows
        // the member's name, surname first.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        until(() -> shows("Test Olga"));
    }

    @Test
    public void changePasswordFromSettingsChecksTheCurrentOne() throws Exception {
        String email = newMember("Pete");
        MainActivity a = open();
        loggedIn(a, email, "pass1234", "Test Pete");
        settings(a);
        a.findViewById(R.id.tv_settings_member_change_pwd).performClick();
        until(() -> shows("Choose a new password"));
        type(a, R.id.et_change_pwd_current, "wrong123");
        type(a, R.id.et_change_pwd_new, "Pete5678");
        type(a, R.id.et_change_pwd_confirm, "Pete5678");
        a.findViewById(R.id.tv_header_right).performClick();
        until(() -> shows("The current password is incorrect."));
        // Dismisses the error dialog. The new and confirm fields keep their text, so only the
        // current password is retyped.
        button(DialogInterface.BUTTON_POSITIVE);
        type(a, R.id.et_change_pwd_current, "pass1234");
        a.findViewById(R.id.tv_header_right).performClick();
        until(() -> shows("Your password has been changed."));
        assertTrue(Store.checkPassword(server.store.memberByEmail(email), "Pete5678"));
    }
}
