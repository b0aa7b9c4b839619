package com.dradavex.miraplace.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.InAppBrowserActivity;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** Web info pages from More, Settings and miraplace://webview links, and the in-app browser: each loads a page the server serves. */
@RunWith(ServerTestRunner.class)
public class WebViewTabFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Settles first, so the screen just opened is on top and has asked its WebView to load;
     * Screens.page fails the test on any status other than 200.
     */
    private static String shownPage(MainActivity activity) {
        Screens.settle();
        WebView web = Screens.top(activity).getView().findViewById(R.id.webview);
        return Screens.page(shadowOf(web).getLastLoadedUrl());
    }

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        Screens.settle();
    }

    @Test
    public void infoPagesLoadTheServersPages() {
        MainActivity activity = Screens.open("tc", 4);
        Screens.top(activity).getView().findViewById(R.id.tv_menu_about_mira).performClick();
        assertTrue(shownPage(activity).contains("關於MiraPlace"));
        back(activity);
        Screens.top(activity).getView().findViewById(R.id.tv_menu_parking).performClick();
        assertTrue(shownPage(activity).contains("<h1>泊車</h1>"));
        // The parking-rate tab is clicked on the parking screen itself, so the parking screen has
        // to stay on top after the first check.
        Screens.top(activity).getView().findViewById(R.id.tv_tab_parking_rate).performClick();
        assertTrue(shownPage(activity).contains("泊車收費"));
        back(activity);
        Screens.top(activity).getView().findViewById(R.id.tv_menu_settings).performClick();
        Screens.settle();
        // The view ids are kept as strings beside their expected text so one String[][] can hold
        // both, and Integer.parseInt turns them back into ids for findViewById.
        String[][] settings = {{"" + R.id.tv_settings_privacy, "私隱政策"}, {"" + R.id.tv_settings_disclaimer, "免責聲明"}, {"" + R.id.tv_settings_tnc, "條款及細則"}};
        for (String[] s : settings) {
            Screens.top(activity).getView().findViewById(Integer.parseInt(s[0])).performClick();
            assertTrue(s[1], shownPage(activity).contains(s[1]));
            back(activity);
        }
        // Each link is passed under "url" and pushed onto the current tab's container without
        // going back first, so each new page sits on top of the one before it.
        String[][] links = {{"miraplace://webview/faq", "常見問題"}, {"miraplace://webview/membershiptnc", "會員條款及細則"}};
        for (String[] s : links) {
            Bundle b = new Bundle();
            b.putString("url", s[0]);
            ((BaseTabFragmentContainerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                    .pushFragment(WebViewTabFragment.newInstance(b));
            assertTrue(s[1], shownPage(activity).contains(s[1]));
        }

        // The browser gets the "sc" privacy URL even though the app language is "tc", so the
        // expected text is the simplified-script title.
        String url = Configure.getPrivacy("sc");
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class,
                new Intent(activity, InAppBrowserActivity.class).putExtra("url", url)).setup().get();
        assertTrue(Screens.page(shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl()).contains("隐私政策"));
    }
}
