/*
 * Container fragment that keeps its own stack of child screens inside one frame, starting from a
 * base screen supplied by the subclass. On view creation it rebuilds the stack when the static
 * reset flag is set, or else starts the base screen only if the child back stack is empty.
 * pushFragment and the pop methods then manage the stack. Gift-detail pushes are recorded under a
 * named state that backToFastParkRedeemAgain pops to.
 */
package com.dradavex.miraplace.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.fragment.member.GiftDetailFragment;
import com.dradavex.miraplace.fragment.member.smartparking.fastpark.FastParkBannerFragment;

public abstract class BaseTabFragmentContainerFragment extends BaseControlToolbarFragment {
    /**
     * Static, so one true value is seen by whichever instance creates its view first, and that
     * instance clears it.
     */
    public static boolean reset = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the child currently shown in the container frame.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fl_childfragment_container);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_child_fragment_container;
    }

    @Override
    protected void duringCreateView(View view, Bundle savedInstanceState) {
        super.duringCreateView(view, savedInstanceState);
        if (reset) {
            getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            startBaseFragment();
            reset = false;
        } else {
            // An existing back stack is left in place, so returning to the container keeps the
            // screens the user pushed.
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                startBaseFragment();
            }
        }
    }

    @Override
    protected String toolbarTitle() {
        return null;
    }

    @Override
    protected void connectViews(View v) {

    }

    @Override
    protected void setTextLang() {

    }

    public abstract void startBaseFragment();

    @Override
    public void pushFragment(Fragment fragment, boolean isAnimate, boolean addToBackStack, String TAG) {
        FragmentTransaction fragmentManager = getChildFragmentManager().beginTransaction();
        if (isAnimate) {
            // Set before replace because custom animations apply only to operations added after
            // them in the transaction.
            fragmentManager.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }
        fragmentManager.replace(R.id.fl_childfragment_container, fragment, TAG);
        if (addToBackStack) {

            // Any tag other than GiftDetailFragment, compared ignoring case, gets an unnamed
            // back-stack entry.
            if (TAG == null||!"GiftDetailFragment".equalsIgnoreCase(TAG)) {
                fragmentManager.addToBackStack(null);
            } else {
                fragmentManager.addToBackStack("GiftDetailFragmentState");
            }

        }
        fragmentManager.commit();
    }

    public void pushFragment(Fragment fragment, boolean isAnimate) {
        pushFragment(fragment, isAnimate, true, null);
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, false, true, null);
    }

    @Override
    public void popThisFragment() {
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void popAllFragments(int popFragmentNum) {
        int gap = getChildFragmentManager().getBackStackEntryCount();
        // Pops until popFragmentNum entries remain; e.g. 5 entries with popFragmentNum 2 pop three
        // times. The count is read once because popBackStack is asynchronous.
        for (int i = gap; i > popFragmentNum; i--) {
            popThisFragment();
        }
    }


    public void backToFastParkRedeemAgain() {
        try {
            // If a gift detail fragment is found, popping its named state inclusively returns to
            // the screen beneath it.
            if (getChildFragmentManager().findFragmentByTag("GiftDetailFragment") != null) {

                getChildFragmentManager().popBackStack("GiftDetailFragmentState", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                return;
            }

            ((MainActivity) getActivity()).backToTopFragment();

            Bundle bundle= new Bundle();


            // A null status or coupon raises a NullPointerException that the catch absorbs, so
            // nothing is pushed, though backToTopFragment has already run.
            bundle.putString("id", MiraApplication.mFastParkStatusResult.fastPark.id);
            bundle.putString("type", "FP");
            bundle.putBoolean("isGift", true);
            bundle.putString("image", FastParkBannerFragment.getFastParkCoupon().thumburl);
            bundle.putString("title", FastParkBannerFragment.getFastParkCoupon().name);

            pushFragment(GiftDetailFragment.newInstance(bundle),false,true,"GiftDetailFragment");
        }  catch (NullPointerException e) {
        }
    }
}
