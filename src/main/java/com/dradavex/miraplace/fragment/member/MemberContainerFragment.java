/*
 * Gives this tab its root screen: startBaseFragment pushes MemberCardFragment.newInstance(null),
 * tagged MemberCardFragment.TAG, as the first fragment of the container's stack.
 */
package com.dradavex.miraplace.fragment.member;

import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;

/**
 * Tab container whose child stack starts from MemberCardFragment.
 */
public class MemberContainerFragment extends BaseTabFragmentContainerFragment {
    public static final String TAG = "MemberContainerFragment";

    @Override
    public void startBaseFragment() {
        pushFragment(MemberCardFragment.newInstance(null), false, true, MemberCardFragment.TAG);
    }
}
