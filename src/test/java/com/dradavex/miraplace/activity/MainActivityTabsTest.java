package com.dradavex.miraplace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.dradavex.miraplace.R;
import stubserver.ServerTestRunner;
import stubserver.TestServer;
import com.dradavex.miraplace.fragment.home.HomeContainerFragment;
import com.dradavex.miraplace.fragment.home.HomeFragment;
import com.dradavex.miraplace.fragment.member.MemberCardFragment;
import com.dradavex.miraplace.fragment.member.MemberContainerFragment;
import com.dradavex.miraplace.fragment.more.MoreContainerFragment;
import com.dradavex.miraplace.fragment.more.MoreFragment;
import com.dradavex.miraplace.fragment.offers.OfferContainerFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferFragment;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDirectoryContainerFragment;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDirectoryFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The five tabs of MainActivity, each selected as the app selects them, show their root screens. */
@RunWith(ServerTestRunner.class)
public class MainActivityTabsTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void eachTabShowsItsRootScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTabHost tabHost = activity.findViewById(R.id.tab_host);
        String[] tags = {HomeContainerFragment.TAG, OfferContainerFragment.TAG, MemberContainerFragment.TAG,
                ShopDirectoryContainerFragment.TAG, MoreContainerFragment.TAG};
        Class<?>[] roots = {HomeFragment.class, SpecialOfferFragment.class, MemberCardFragment.class,
                ShopDirectoryFragment.class, MoreFragment.class};
        for (int i = 0; i < tags.length; i++) {
            activity.selectTab(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tags[i], tabHost.getCurrentTabTag());
            Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            Fragment root = container.getChildFragmentManager().findFragmentById(R.id.fl_childfragment_container);
            assertEquals(roots[i], root.getClass());
            assertTrue(root.isVisible());
        }
    }
}
