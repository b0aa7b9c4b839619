/*
 * Hosts the account sign-up flow in a single fragment container, with the toolbar, background and
 * buttons fixed by overrides of FragmentContainerActivity. On creation it reads the launching
 * Intent. When the verifyEmailOnly extra is set, it opens the verification fragment directly and
 * passes the name and email extras on in a Bundle; otherwise it opens the sign-up form. A
 * back-stack listener swaps the left toolbar icon between close and back. A back press finishes
 * the activity once only one entry remains.
 */
package com.dradavex.miraplace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.base.FragmentContainerActivity;
import com.dradavex.miraplace.fragment.member.SignUpFragment;
import com.dradavex.miraplace.fragment.member.SignUpVerificationFragment;

/**
 * An activity for registering an account
 */
public class MemberSignUpActivity extends FragmentContainerActivity {
    /**
     * Filled from the Intent in onCreate before startBaseFragment reads them; strName and strEmail
     * stay null unless verifyEmailOnly is true.
     */
    boolean verifyEmailOnly = false;
    String strName, strEmail;

    @Override
    protected int getContentRes() {
        return R.layout.activity_fragment_container_only;
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_sign_up",getContext());
    }

    @Override
    protected int leftButtonRes() {
        return R.drawable.btn_close;
    }

    @Override
    protected String rightButtonText() {
        return Language.getString("submit",getContext());
    }

    /**
     * The submit button does nothing here, and createBaseFragment is empty; the first fragment is
     * started by startBaseFragment from onCreate instead.
     */
    @Override
    protected void rightButtonClick() {}

    @Override
    protected void leftButtonClick() {
        onBackPressed();
    }

    @Override
    protected void createBaseFragment(){}


    @Override
    protected int backgroundDrawable(){
        return R.drawable.bg_1;
    }

    @Override
    protected boolean getToolbarHasLogo(){
        return false;
    }

    /**
     * Creates and starts the first Fragment.
     */
    void startBaseFragment(){
        // Example: an Intent with verifyEmailOnly=true plus name and email skips the form and goes
        // straight to SignUpVerificationFragment with those two keys.
        if ( verifyEmailOnly ) {
            Bundle args = new Bundle();
            args.putString("name", strName);
            args.putString("email",strEmail);
            startVerificationFragment(args);
        }
        else {
            startFragment(SignUpFragment.newInstance(null),false);
        }
    }

    @Override
    protected void setTextLang() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before startBaseFragment, so back-stack changes from the first fragment are
        // seen too. With exactly one entry the left button shows close, and with more it shows
        // back. Both buttons call onBackPressed.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                if ( getSupportFragmentManager().getBackStackEntryCount() == 1 ) {
                    updateLeftButton(true, R.drawable.btn_close, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                }
                else {
                    updateLeftButton(true, R.drawable.btn_back, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                }

            }
        });

        Intent i = getIntent();
        verifyEmailOnly = i.getBooleanExtra("verifyEmailOnly",false);
        if ( verifyEmailOnly ) {
            strName = i.getStringExtra("name");
            strEmail = i.getStringExtra("email");
        }

        startBaseFragment();
    }

    public void startVerificationFragment(Bundle args) {
        startFragment(SignUpVerificationFragment.newInstance(args),false);
    }

    @Override
    public void onBackPressed() {
        // Popping the only entry would leave an empty container, so the activity finishes instead;
        // deeper entries pop normally.
        if ( getSupportFragmentManager().getBackStackEntryCount() == 1 ) {
            finish();
        }
        else {
            super.onBackPressed();
        }
    }
}
