/*
 * Creates a fresh member, logs in and edits the profile from Settings with a Hong Kong mobile and
 * a new e-mail address. Saving makes the stub server store a verification code and makes the app
 * start MemberSignUpActivity. The test builds that activity itself from the captured intent, types
 * the code and hands the activity's result code back to the edit screen. It then checks the stored
 * member record and, through the CRS user-data endpoint, that the new mobile number reached CRS.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.activity.MemberSignUpActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ServerTestRunner;
import stubserver.StubServer;
import stubserver.TestServer;

/** Edit the profile from Settings; a new e-mail goes through the code check, a new mobile reaches CRS too. */
@RunWith(ServerTestRunner.class)
public class EditProfileTest {
    static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void newMobileAndEmailAreStoredAfterTheCodeCheck() throws Exception {
        // nanoTime makes the new address differ from any address the store already holds, even
        // across repeated runs.
        String email = newMember("Quin"), newEmail = "quin" + System.nanoTime() + "@example.com";
        // m is the store's own member object, so the e-mail and mobile asserted later show what
        // the server saved.
        JsonObject m = server.store.memberByEmail(email);
        MainActivity a = open();
        loggedIn(a, email, "pass1234", "Test Quin");
        settings(a);
        a.findViewById(R.id.tv_settings_member_edit_profile).performClick();
        until(() -> a.findViewById(R.id.ll_content) != null && a.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.tv_country).performClick();
        pick(0); // Hong Kong, which the app puts first
        type(a, R.id.et_mobile, "98887777");
        type(a, R.id.et_email, newEmail);
        a.findViewById(R.id.tv_header_right).performClick();
        // The code is stored under "editProfile:" plus the new address, and its appearance shows
        // the app has submitted the change.
        until(() -> server.store.codes.containsKey("editProfile:" + newEmail));
        Intent i = started(a, MemberSignUpActivity.class);
        // The activity the app started is not launched by Robolectric, so the test builds it from
        // the captured intent.
        MemberSignUpActivity v = Robolectric.buildActivity(MemberSignUpActivity.class, i).setup().get();
        SignUpTest.typeCode(v, server.store.codes.get("editProfile:" + newEmail));
        until(() -> v.isFinishing());
        // The sign-up screen's result code goes back to the edit screen as its activity result,
        // with no data intent.
        shadowOf(a).receiveResult(i, shadowOf(v).getResultCode(), null);
        until(() -> shows("Your profile has been updated."));
        assertEquals(newEmail, m.get("email").getAsString());
        assertEquals("98887777", m.get("mobile").getAsString());
        String token = server.store.crsToken(m.get("memberID").getAsString());
        // The CRS reply is raw JSON text, so the check looks for the exact "mobile" field string.
        until(() -> crsMobile(token).contains("\"mobile\":\"98887777\""));
    }

    /**
     * Checked exceptions from post are rethrown as IllegalStateException so this can be called
     * inside a lambda.
     */
    static String crsMobile(String token) {
        try {
            return post("crs/app.php?page=user_data_list", "access_token=" + token + "&lan=EN");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
