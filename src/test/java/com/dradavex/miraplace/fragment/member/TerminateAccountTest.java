/*
 * Drives the app through account termination against a stub server started once for the class. A
 * new member logs in, opens Settings, taps terminate and confirms both dialogs. The test then
 * checks that the server's store has dropped the member and that the app's saved login flag is
 * off.
 */
package com.dradavex.miraplace.fragment.member;

import static com.dradavex.miraplace.fragment.member.MemberHost.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.StubServer;
import stubserver.TestServer;

/** Terminate the account from Settings; the account is gone and the member logged out. */
@RunWith(ServerTestRunner.class)
public class TerminateAccountTest {
    /**
     * Shared with the test method, which reads its store directly after the app's requests have
     * run.
     */
    static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void terminatedAccountIsGoneAndLoggedOut() throws Exception {
        String email = newMember("Rita");
        MainActivity a = open();
        loggedIn(a, email, "pass1234", "Test Rita");
        settings(a);
        a.findViewById(R.id.tv_settings_terminate_account).performClick();
        // Each dialog is awaited before its positive button is pressed, so the click goes to the
        // dialog named in the text.
        until(() -> shows("Do you want to terminate your membership account?"));
        button(DialogInterface.BUTTON_POSITIVE);
        until(() -> shows("Your membership account has been terminated."));
        button(DialogInterface.BUTTON_POSITIVE);
        // A null lookup by e-mail means the server removed the member record.
        assertNull(server.store.memberByEmail(email));
        assertFalse(Preferences.getLoggedIn(a));
    }
}
