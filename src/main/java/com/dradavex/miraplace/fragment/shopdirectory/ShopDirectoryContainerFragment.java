/*
 * Gives this tab its root screen: startBaseFragment pushes
 * ShopDirectoryFragment.newInstance(null), tagged ShopDirectoryFragment.TAG, as the first fragment
 * of the container's stack.
 */
package com.dradavex.miraplace.fragment.shopdirectory;

import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;

/**
 * Tab container whose child stack starts from ShopDirectoryFragment.
 */
public class ShopDirectoryContainerFragment extends BaseTabFragmentContainerFragment {
    public static final String TAG = "ShopDirectoryContainerFragment";

    @Override
    public void startBaseFragment() {
        pushFragment(ShopDirectoryFragment.newInstance(null), false, true, ShopDirectoryFragment.TAG);
    }
}
