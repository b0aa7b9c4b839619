/*
 * Gives this tab its root screen: startBaseFragment pushes SpecialOfferFragment.newInstance(null),
 * tagged SpecialOfferFragment.TAG, as the first fragment of the container's stack.
 */
package com.dradavex.miraplace.fragment.offers;

import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;

/**
 * Tab container whose child stack starts from SpecialOfferFragment.
 */
public class OfferContainerFragment extends BaseTabFragmentContainerFragment {
    public static final String TAG = "OfferContainerFragment";

    @Override
    public void startBaseFragment() {
        pushFragment(SpecialOfferFragment.newInstance(null), false, true, SpecialOfferFragment.TAG);
    }
}
