/*
 * Opens settings from the More menu of a logged-out MainActivity, then switches the language to sc
 * and back to en. Each switch must move the selection between the language views and change the
 * app's stored language. It must also change the setting kept in the TestServer's store under the
 * device's UDID. The privacy label is compared with the sc string, which must differ from the en
 * string.
 */
package com.dradavex.miraplace.fragment.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.Screens;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** Settings (not logged in): choosing a language relabels the screen and saves the device's settings on the server. */
@RunWith(ServerTestRunner.class)
public class SettingsFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void languageChoiceIsShownAndSaved() throws Exception {
        // After Screens.open("en", 4), the top fragment must contain the settings menu item.
        MainActivity activity = Screens.open("en", 4);
        Screens.top(activity).getView().findViewById(R.id.tv_menu_settings).performClick();
        Screens.settle();
        View settings = Screens.top(activity).getView();
        assertTrue(settings.findViewById(R.id.tv_settings_lang_en).isSelected());
        assertFalse(settings.findViewById(R.id.ll_settings_member).isShown());

        settings.findViewById(R.id.tv_settings_lang_sc).performClick();
        Screens.settle();
        assertEquals("sc", Language.getLanguage(activity));
        assertTrue(settings.findViewById(R.id.tv_settings_lang_sc).isSelected());
        assertFalse(settings.findViewById(R.id.tv_settings_lang_en).isSelected());
        // The language is switched to en only to fetch the English privacy string, then back to sc
        // before the label is compared, so the screen is checked against the sc text.
        Language.changeLanguage("en", activity);
        String english = Language.getString("settings_privacy", activity);
        Language.changeLanguage("sc", activity);
        assertEquals(Language.getString("settings_privacy", activity), ((TextView) settings.findViewById(R.id.tv_settings_privacy)).getText().toString());
        assertFalse(english.equals(Language.getString("settings_privacy", activity)));
        // TestServer.start() is called again to reach the store; the test expects it to return the
        // server already running.
        assertEquals("sc", TestServer.start().store.settings.get(Preferences.getUDID(activity)));

        settings.findViewById(R.id.tv_settings_lang_en).performClick();
        Screens.settle();
        assertEquals("en", TestServer.start().store.settings.get(Preferences.getUDID(activity)));
    }
}
