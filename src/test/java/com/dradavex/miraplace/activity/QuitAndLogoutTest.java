/*
 * Drives MainActivity under Robolectric with the stub server. A back press on the root screen must
 * show a prompt and finish the activity only after the positive button. A session ended elsewhere
 * must show the logged-out message, drop the member data, store a new key and show the sign-up or
 * login view. laterStart gives each run its own device id, so this phone differs from the other
 * phone in the session test.
 */
package com.dradavex.miraplace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiDataManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** The quit prompt on the last back press, and the forced logout when Gravitas checkLoginStatus answers 0. */
@RunWith(ServerTestRunner.class)
public class QuitAndLogoutTest {
    @Before
    public void start() throws Exception {
        TestServer.start();
        AppTest.laterStart("en");
    }

    /**
     * Reads the body through the platform's message view id, because AlertDialog has no getter for
     * its message text.
     */
    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theLastBackPressAsksBeforeQuitting() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sending both key events through the decor view, as a hardware key would, makes the
        // activity's own back handling run.
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave the app?", message(prompt));
        assertFalse(main.isFinishing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSessionEndedOnTheServerLogsTheMemberOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The member is registered and logged in with this phone's device id, so the key matches
        // the session the app holds.
        String email = "kicked" + System.nanoTime() + "@example.com", key = AppTest.newMember(email, Preferences.getUDID(app));
        Preferences.setAuthKey(app, key);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.until(() -> ApiDataManager.getMemberData() != null && "Kay".equals(ApiDataManager.getMemberData().firstname));

        AppTest.login(email, "other-phone"); // the member logs in on another phone, then logs out there: every session ends
        AppTest.post("gravitas", "application/x-www-form-urlencoded", "cmd=logout&uuid=other-phone");
        // Opening the My Account tab makes the app send a request with the ended session; the
        // dialog waited for below is the app's response to that.
        AppTest.tapTab(main, 2);
        AppTest.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your account was logged out on another device.", message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertNull(ApiDataManager.getMemberInfo());
        AppTest.until(() -> !Preferences.getAuthKey(app).isEmpty());
        // Checking that the key changed shows the app took a new key and did not keep the member's
        // old one.
        assertNotEquals(key, Preferences.getAuthKey(app));
        AppTest.until(() -> main.findViewById(R.id.ll_signup_login1) != null && main.findViewById(R.id.ll_signup_login1).isShown());
    }
}
