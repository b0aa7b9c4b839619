/*
 * Runs on a new Robolectric application, so each getter shows its unset default. It then checks
 * that a key written and then set to null reads back as the empty string, not null.
 */
package com.dradavex.miraplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored values callers read without null checks: the session keys read "" when unset or cleared. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void authKeyIsNeverNullAndLogoutClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", Preferences.getAuthKey(context));
        assertEquals("", Preferences.getCRSToken(context));
        assertEquals("", Preferences.getLastEnteredCarPlateNumber(context));
        assertFalse(Preferences.getLoggedIn(context));

        Preferences.setAuthKey(context, "key-1");
        assertEquals("key-1", Preferences.getAuthKey(context));
        // Writing null stands for clearing the key; the getter still hands back "".
        Preferences.setAuthKey(context, null);
        assertEquals("", Preferences.getAuthKey(context));
    }
}
