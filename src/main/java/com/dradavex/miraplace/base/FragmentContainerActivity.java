/*
 * Hosts one fragment at a time in R.id.fragment_container and routes navigation and the back
 * button around it. Subclasses supply the first fragment through createBaseFragment, which
 * onCreate calls once the base activity is set up. The startFragment overloads replace the
 * container's fragment, optionally with slide animations and an activity back stack entry, while
 * the clear methods pop that stack back to chosen points. Back presses are offered first to the
 * current BaseFragment, then unwind the container fragment's own child back stack, and finally
 * fall through to onLastBackPressed. The static Configure.tempDisableFragmentAnimations flag is
 * read by startFragment and written by the clear methods.
 */
package com.dradavex.miraplace.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.utils.Utility;

public abstract class FragmentContainerActivity extends BaseToolbarActivity {

    /**
     * Holds the last transaction begun by either full startFragment overload; each call overwrites
     * it.
     */
    private FragmentTransaction mFragmentTransaction;

    /**
     * Called from onCreate after super.onCreate, so it runs once the base activity is set up;
     * implementations are expected to place the root fragment.
     */
    protected abstract void createBaseFragment();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createBaseFragment();
    }

    /**
     * Delegates system back presses to the current fragment. If it does not handle them, its child
     * back stack is popped, or onLastBackPressed() is called when only the root is left.
     */
    @Override
    public void onBackPressed() {
        // Only the fragment currently in the container is consulted, and a fragment that is not a
        // BaseFragment skips straight to the back stack check.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            if (fragment instanceof BaseFragment) {
                boolean handled = ((BaseFragment)fragment).onBackPressed();
                if (handled) {
                    return;
                }
            }
            // This counts the container fragment's child back stack, not the activity's own back
            // stack.
            int backStackCount = getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container)
                    .getChildFragmentManager().getBackStackEntryCount();
            // A count of 1 is treated as the root entry that must stay, so popping only happens
            // while more than one entry exists.
            if(backStackCount > 1) {
                getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container)
                        .getChildFragmentManager().popBackStack();
                // The value after the pop is backStackCount - 1: with 3 entries, 2 remain and
                // ivLeftButton stays visible; with 2 entries, 1 remains and it is hidden.
                ivLeftButton.setVisibility(backStackCount - 1 > 1 ? View.VISIBLE : View.INVISIBLE);
            } else {
                onLastBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Default back behaviour once only the root is left; subclasses can override it to confirm
     * quitting or to route elsewhere.
     */
    protected void onLastBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true if there is no container fragment or its child back stack holds nothing beyond the root.
     */
    public boolean hasNoBackStackAnyMore() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null ||
                getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                        .getChildFragmentManager().getBackStackEntryCount() <= 1;

    }
    /**
     * Pushes onto the back stack under "TOP", using the class simple name as tag.
     */
    public void startFragment(BaseControlToolbarFragment fragment, boolean animate){

        startFragment(fragment, null, null, true, animate);
    }

    public void startFragment(BaseControlToolbarFragment fragment, boolean animate, boolean addBackStack){

        startFragment(fragment, null, null, addBackStack, animate);
    }

    /**
     * Here the animate flag decides whether the replacement is added to the back stack under
     * backStackName, while the four transition resources are always applied.
     */
    public BaseControlToolbarFragment startFragment(BaseControlToolbarFragment fragment, String backStackName, int enterTransition, int exitTransition, int popEnterTransition, int popExitTransition, boolean animate){
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.setCustomAnimations(enterTransition,exitTransition,popEnterTransition,popExitTransition);
        mFragmentTransaction.replace(R.id.fragment_container, fragment);
        if (animate) {
            mFragmentTransaction.addToBackStack(backStackName);
        }
        mFragmentTransaction.commit();
        return fragment;
    }


    /**
     * Opens a fragment unless one of the same class is already on top. A null stackName becomes
     * "TOP", and a null or empty tag becomes the class simple name, so a later lookup by tag can
     * find it.
     */
    public void startFragment(BaseControlToolbarFragment fragment, String tag,
                              String stackName,
                              boolean putInBackStack,
                              boolean animated) {
        if (stackName == null) {
            stackName = "TOP";
        }

        if (tag == null || tag.isEmpty()) {
            tag = fragment.getClass().getSimpleName();
        }

        // The cast requires whatever sits in the container to be a BaseControlToolbarFragment.
        BaseControlToolbarFragment topBackStackFragment = (BaseControlToolbarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        // if the fragment on top is of the same class as the one about to be opened, skip this transaction
        if (topBackStackFragment != null && fragment.getClass().equals(topBackStackFragment.getClass())) {
            // The match is by exact runtime class, so opening the same screen twice is a no-op
            // even if the new instance carries different arguments.
            return;
        }

        FragmentTransaction fragmentTransaction =
                mFragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Forward uses slide in right and slide out left; the pop pair reverses these so going
        // back slides the other way.
        if (animated) {
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        }

        fragmentTransaction.replace(R.id.fragment_container, fragment, tag);

        if (putInBackStack) {
            fragmentTransaction.addToBackStack(stackName);
        }

        fragmentTransaction.commit();

        // When the flag is set, the commit is run at once instead of being left queued.
        if (Configure.tempDisableFragmentAnimations) {
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    public void clearBackStack() {
        // popBackStack is asynchronous, so the count does not shrink during the loop: with 4
        // entries, three pops are queued and the first entry survives.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount() - 1; i++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void clearBackStackWithoutAnimation() {

        Configure.tempDisableFragmentAnimations = true;
        // Flag 0 pops everything above the entry named "LANDING" and keeps that entry itself.
        getSupportFragmentManager().popBackStack("LANDING", 0);
        Configure.tempDisableFragmentAnimations = false;
    }

    public void clearBackStackWithState(String stateName) {

        Configure.tempDisableFragmentAnimations = true;
        // Runs synchronously and, being inclusive, also removes the entry named stateName.
        getSupportFragmentManager().popBackStackImmediate(stateName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Configure.tempDisableFragmentAnimations = false;
    }

    public void clearAllBackStackWithoutAnimation() {
        Configure.tempDisableFragmentAnimations = true;
        // A null name with the inclusive flag pops every entry on the activity back stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Configure.tempDisableFragmentAnimations = false;
    }

    /**
     * Asks the user to confirm quitting, with texts from Language; the positive button finishes
     * the activity, and either button closes the dialog.
     */
    protected void onLastFragment() {
        Utility.showAlert(
                getContext(),
                null,
                Language.getString("quit_app_message", this),
                Language.getString("quit_app_positive", this),
                Language.getString("quit_app_negative", this),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        FragmentContainerActivity.this.finish();
                        dialogInterface.cancel();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                },
                true
        );
    }
}
