package com.dradavex.miraplace.fragment.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.InAppBrowserActivity;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.Screens;
import com.dradavex.miraplace.fragment.WebViewTabFragment;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDetailFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** Offers: mall promotions then shop promotions; the detail's HTML and where its links go. */
@RunWith(ServerTestRunner.class)
public class SpecialOfferFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void listThenDetailWithItsLinks() {
        MainActivity activity = Screens.open("sc", 1);
        RecyclerView list = Screens.top(activity).getView().findViewById(R.id.recyclerview);
        assertEquals(3, list.getAdapter().getItemCount());
        String shown = Screens.text(list);
        // The mall promotion must be found and must come first: if the shop promotion were
        // missing, its index -1 could never exceed a found index of 0 or more, so the check would
        // fail.
        assertTrue(shown, shown.indexOf("春日购物节") >= 0 && shown.indexOf("春日购物节") < shown.indexOf("城市衣着：八折"));

        list.getChildAt(0).findViewById(R.id.rl_item_container).performClick();
        Screens.settle();
        WebView web = Screens.top(activity).getView().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("于<a href=\"miraplace://shop/101\">阳光书店</a>等商户享双倍积分"));

        // A true return means the client took the URL itself instead of letting the WebView load
        // it; the activity it started is then taken from the shadow's queue.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/offer"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.com/offer", browser.getStringExtra("url"));

        // The return value goes unchecked here; the new top fragment is what shows the link was
        // handled.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "miraplace://shop/101");
        Screens.settle();
        assertTrue(Screens.top(activity) instanceof ShopDetailFragment);
        assertTrue(Screens.text(Screens.top(activity)).contains("阳光书店"));
        activity.onBackPressed();
        Screens.settle();
        // The WebView is looked up again from the fragment that is on top after back, rather than
        // reusing the earlier reference.
        web = Screens.top(activity).getView().findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "miraplace://webview/parking");
        Screens.settle();
        assertTrue(Screens.top(activity) instanceof WebViewTabFragment);
        web = Screens.top(activity).getView().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8390/pages/sc/parking.html", shadowOf(web).getLastLoadedUrl());
    }
}
