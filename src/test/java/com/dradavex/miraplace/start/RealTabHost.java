package com.dradavex.miraplace.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The Android host's TabHost: Robolectric's own shadow keeps the tabs in a list and adds their indicators to the TabHost
 * itself, outside its TabWidget, so a tab bar's taps never reach the tabs. This shadow implements nothing, so TabHost runs
 * its own code, as on a phone (robolectric.properties names it for every test and the start command).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Its tab specs too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
