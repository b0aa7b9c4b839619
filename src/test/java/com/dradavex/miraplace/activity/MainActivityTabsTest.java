/*
 * Checks four things against the stub server: the splash leads to MainActivity, whose tabs each
 * show a root fragment; the language screen appears only on a first start; onCreate loads the
 * member for a stored key or fetches a new key; and a language change in settings relabels the
 * tabs. The tests share static state in Preferences, ApiDataManager and MiraApplication, so each
 * first sets what it relies on.
 */
package com.dradavex.miraplace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.fragment.home.HomeFragment;
import com.dradavex.miraplace.fragment.member.MemberCardFragment;
import com.dradavex.miraplace.fragment.more.MoreFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferFragment;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDirectoryFragment;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** The app's start: the splash, then MainActivity's five tabs, each tapped, with their root screens; first start versus later. */
@RunWith(ServerTestRunner.class)
public class MainActivityTabsTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * The activity's fragment_container holds a tab fragment, and that fragment's own child
     * manager hosts the visible screen, so the root screen is two managers deep.
     */
    static Fragment root(MainActivity main) {
        Fragment container = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return container.getChildFragmentManager().findFragmentById(R.id.fl_childfragment_container);
    }

    @Test
    public void theSplashOpensTheFiveTabs() throws Exception {
        AppTest.laterStart("en");
        // Clearing the key and the cached register result means the waits below only pass on work
        // done in this run, not on values left by an earlier test.
        Preferences.setAuthKey(RuntimeEnvironment.getApplication(), null);
        ApiDataManager.setRegisterDeviceInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppTest.until(() -> shadowOf(splash).peekNextStartedActivity() != null); // the animation, then a key from getAuthInfo
        assertFalse(Preferences.getAuthKey(splash).isEmpty());
        MainActivity main = AppTest.next(splash, MainActivity.class);
        AppTest.until(() -> ApiDataManager.getRegisterDeviceResult() != null && ApiDataManager.getShopNames("101") != null);
        assertEquals("Home,Offers,My Account,Shops,More", AppTest.tabs(main));
        Class<?>[] roots = {HomeFragment.class, SpecialOfferFragment.class, MemberCardFragment.class, ShopDirectoryFragment.class, MoreFragment.class};
        // Tapping from the last tab to the first means every tab, including the first, is reached
        // by a real switch and not by being the tab shown at start.
        for (int i = roots.length - 1; i >= 0; i--) {
            AppTest.tapTab(main, i);
            assertEquals(roots[i], root(main).getClass());
            assertTrue(root(main).isVisible());
        }
    }

    @Test
    public void theFirstStartAsksForTheLanguageAndLaterStartsGoOn() {
        // Only create() runs. With no language chosen yet, the splash finishes at once and starts
        // the language screen.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(first.isFinishing());
        assertEquals(LanguageSelectionActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        AppTest.laterStart("en");
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Once laterStart marks the language as chosen, create starts nothing and leaves the
        // splash open.
        assertFalse(later.isFinishing());
        assertEquals(null, shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void aStoredKeyLoadsTheMemberAndNoKeyGetsOne() throws Exception {
        MiraApplication app = (MiraApplication) RuntimeEnvironment.getApplication();
        ApiDataManager.setMemberInfo(null);
        // newMember uses a unique email and returns the logged-in key. The key is stored before
        // onCreate is called by hand to replay the app's start.
        Preferences.setAuthKey(app, AppTest.newMember("stored" + System.nanoTime() + "@example.com", "stored-key-phone"));
        app.onCreate();
        AppTest.until(() -> ApiDataManager.getMemberData() != null);
        assertEquals("Kay", ApiDataManager.getMemberData().firstname);

        // With no key, the same start path asks for a new one; the wait passes once a non-empty
        // key is stored.
        Preferences.setAuthKey(app, null);
        app.onCreate();
        AppTest.until(() -> !Preferences.getAuthKey(app).isEmpty());
    }

    @Test
    public void changingTheLanguageInSettingsChangesTheTabsAndTexts() throws Exception {
        AppTest.laterStart("en");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.tapTab(main, 4);
        main.findViewById(R.id.tv_menu_settings).performClick();
        // Gives the settings screen half a second of looper time to appear before its language
        // option is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.findViewById(R.id.tv_settings_lang_sc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sc", MiraApplication.currentLanguage);
        assertEquals("主页,优惠,我的账户,商店,更多", AppTest.tabs(main));
        assertEquals("隐私政策", ((TextView) main.findViewById(R.id.tv_settings_privacy)).getText().toString());
        AppTest.tapTab(main, 1); // the next request asks in the new language
        AppTest.until(() -> main.findViewById(R.id.tv_promotion_item) != null);
        assertEquals("春日购物节", ((TextView) main.findViewById(R.id.tv_promotion_item)).getText().toString());
        // Switches back to English so tests that run later do not start in Simplified Chinese.
        Language.changeLanguage("en", main);
    }
}
