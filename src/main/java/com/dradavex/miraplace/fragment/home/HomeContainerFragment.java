/*
 * Gives this tab its root screen: startBaseFragment pushes a new HomeFragment, tagged
 * HomeFragment.TAG, as the first fragment of the container's stack.
 */
package com.dradavex.miraplace.fragment.home;

import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;

/**
 * Tab container whose child stack starts from HomeFragment.
 */
public class HomeContainerFragment extends BaseTabFragmentContainerFragment {
    public static final String TAG = "HomeContainerFragment";

    @Override
    public void startBaseFragment() {
        pushFragment(new HomeFragment(), false, true, HomeFragment.TAG);
    }
}
