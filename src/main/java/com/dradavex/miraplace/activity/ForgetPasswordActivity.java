/*
 * Hosts the password-recovery flow as a fragment container, starting with ForgetPasswordFragment;
 * startChangePasswordFragment later swaps in ChangePasswordFragment with a caller-supplied Bundle.
 * The toolbar has a close button and a localized title but no logo. Both the close button and the
 * system back key go through onBackPressed, which ends the activity when the fragment back stack
 * holds exactly one entry.
 */
package com.dradavex.miraplace.activity;

import android.os.Bundle;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.base.FragmentContainerActivity;
import com.dradavex.miraplace.fragment.member.ChangePasswordFragment;
import com.dradavex.miraplace.fragment.member.ForgetPasswordFragment;

public class ForgetPasswordActivity extends FragmentContainerActivity {

    @Override
    protected int getContentRes() {
        return R.layout.activity_fragment_container_only;
    }

    @Override
    protected int backgroundDrawable() {
        return R.drawable.bg_1;
    }

    @Override
    protected void leftButtonClick() {
        onBackPressed();
    }

    @Override
    protected int leftButtonRes() {
        return R.drawable.btn_close;
    }

    @Override
    protected void rightButtonClick() {
    }

    @Override
    protected boolean getToolbarHasLogo() {
        return false;
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_forget_pwd", this);
    }

    @Override
    protected void setTextLang() {

    }

    @Override protected void createBaseFragment() {
        startFragment(ForgetPasswordFragment.newInstance(null), false);
    }

    /**
     * Public so another component can move the flow on; the bundle is passed straight to
     * ChangePasswordFragment.newInstance.
     */
    public void startChangePasswordFragment(Bundle bundle) {
        startFragment(ChangePasswordFragment.newInstance(bundle), false);
    }

    /**
     * With a single back-stack entry, popping would leave an empty container, so the activity
     * closes instead. With more entries, the default handling pops the top fragment.
     */
    @Override public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
