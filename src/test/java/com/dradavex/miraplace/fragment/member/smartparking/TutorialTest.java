/*
 * Checks the smart parking walkthrough. With the don't-show flag cleared, opening the dashboard
 * starts SmartParkingTutorialActivity with three pages. Ticking "don't show again" stores the
 * flag, and the dashboard's tutorial card still opens the walkthrough.
 */
package com.dradavex.miraplace.fragment.member.smartparking;

import static com.dradavex.miraplace.fragment.member.smartparking.EParking.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.widget.MiraCheckBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ServerTestRunner;

/** The walkthrough: shown on the first visit until "don't show again", and from its card. */
@RunWith(ServerTestRunner.class)
public class TutorialTest {
    @BeforeClass
    public static void server() throws Exception {
        EParking.server();
    }

    @Test
    public void firstVisitShowsTheWalkthroughUntilDontShowAgain() throws Exception {
        String email = member("tutor", "{\"TouchfreeStatus\": \"disable\", \"octopus\": \"77009001\", \"cars\": []}");
        MainActivity main = login(email);
        // The flag is cleared after login and before the dashboard opens, since the walkthrough is
        // expected to start when the dashboard is first shown.
        Preferences.setDontShowSmartParkingTutorial(context(), false);
        SmartParkingMainFragment dashboard = openDashboard(main);

        // The next started activity must be the walkthrough. It is then built from that intent,
        // because Robolectric only records started activities and does not run them.
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(SmartParkingTutorialActivity.class.getName(), shown.getComponent().getClassName());
        SmartParkingTutorialActivity tutorial = Robolectric.buildActivity(SmartParkingTutorialActivity.class, shown).setup().get();
        ViewPager pages = tutorial.findViewById(R.id.vp_smart_parking_tutorial);
        await(() -> pages.getAdapter() != null);
        assertEquals(3, pages.getAdapter().getCount());
        ((MiraCheckBox) tutorial.findViewById(R.id.checkbox_smart_parking_tutorial_dont_show_again)).setChecked(true);
        // Ticking the box alone stores the preference; no button has to be pressed.
        assertTrue(Preferences.getDontShowSmartParkingTutorial(context()));

        // The card still opens the walkthrough even though the flag is now set.
        tapAndStart(main, dashboard.requireView().findViewById(R.id.cv_smart_parking_tutorial), SmartParkingTutorialActivity.class);
    }
}
