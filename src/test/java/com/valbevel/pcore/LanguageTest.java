/*
 * For each of three language codes, sets the SDK language, checks it is saved in preferences, and
 * starts indoor navigation with the car in the lot and no reservation. It then waits for
 * text-to-speech to speak the welcome in that language. The car state is set once before the loop,
 * so each round differs only in language.
 */
package com.valbevel.pcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.NSEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.ServerTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** setLanguage: what the SDK then says (and its texts) in English, traditional and simplified Chinese. */
@RunWith(ServerTestRunner.class)
public class LanguageTest {

    @Test
    public void spokenWelcomeFollowsTheLanguage() throws Exception {
        SdkHost host = new SdkHost();
        Valbevel sdk = host.start("M1000002");
        assertEquals("", sdk.setCarPositionState(NSEnum.InLot.getVal()));
        // Each pair is a language code and the exact welcome expected in it.
        String[][] cases = {{"CHT", "歡迎光臨，請尋找空車位。"}, {"EN", "Welcome. Please find a free bay."}, {"CHS", "欢迎光临，请寻找空车位。"}};
        for (String[] c : cases) {
            sdk.setLanguage(c[0]);
            assertEquals(c[0], new PreferencesDao(host.activity).getLanguage());
            // Entering without a reservation, the SDK welcomes the driver.
            sdk.startIndoorNavigation();
            // Waits up to 10 units for the spoken text. The assert after it then reports the
            // actual text on a timeout.
            SdkHost.idle(10, () -> c[1].equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
            assertEquals(c[1], shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        }
        sdk.close();
    }
}
