/*
 * Opens the language screen under Robolectric, taps the Traditional Chinese label, and checks
 * three results of that one tap: the stored language, the static language tag and a translated
 * text. It then checks that the screen started the splash and called finish on itself.
 */
package com.dradavex.miraplace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run language choice: a tap sets the language of the app and goes on to the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionActivityTest {
    @Test
    public void choosingTraditionalChineseSwitchesTheAppAndOpensSplash() {
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();

        activity.findViewById(R.id.tv_lang_tc).performClick();

        assertEquals("tc", Language.getLanguage(activity));
        assertEquals("tc", MiraApplication.currentLanguage);
        assertEquals("確定", Language.getString("ok", activity));
        // getNextStartedActivity reads the intent Robolectric recorded without launching it, so
        // only the target class is compared.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
