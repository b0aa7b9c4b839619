/*
 * Gives this tab its root screen: startBaseFragment pushes MoreFragment.newInstance(null), tagged
 * MoreFragment.TAG, as the first fragment of the stack.
 */
package com.dradavex.miraplace.fragment.more;

import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;

/**
 * Tab container whose child stack starts from MoreFragment.
 */
public class MoreContainerFragment extends BaseTabFragmentContainerFragment {
    public static final String TAG = "MoreContainerFragment";

    @Override
    public void startBaseFragment() {
        pushFragment(MoreFragment.newInstance(null), false, true, MoreFragment.TAG);
    }
}
