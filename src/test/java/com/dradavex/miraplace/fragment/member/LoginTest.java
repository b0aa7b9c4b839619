/*
 * Drives the real MainActivity against the local stub server through the shared MemberHost
 * helpers. Each test opens the account tab, logs in on the card's login face, then polls the main
 * looper with until() for text that only the server's reply can put on screen.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** Log in on the My Account card; a wrong password shows the server's message. */
@RunWith(ServerTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void loginShowsTheCardThenLogoutFromSettingsEndsTheSession() {
        MainActivity a = open();
        login(a, "mia@example.com", "mia12345");
        until(() -> shows("Lee Mia"));
        assertTrue(texts(null), shows("8800031"));
        settings(a);
        a.findViewById(R.id.tv_settings_member_logout).performClick();
        // This is checked right after the click with no looper run, so logout must clear the flag
        // within the click itself.
        assertFalse(Preferences.getLoggedIn(a));
        a.selectTab(2);
        // After logout the account tab falls back to the signed-out face with its sign-up button.
        until(() -> a.findViewById(R.id.iv_signup_button) != null && a.findViewById(R.id.iv_signup_button).isShown());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        MainActivity a = open();
        login(a, "mia@example.com", "wrong");
        until(() -> shows("password"));
    }
}
