/*
 * Lets a signed-in member change their password. It fetches an intro text for the description and
 * checks the three inputs locally when the toolbar submit button is tapped. If they pass, it sends
 * the old and new passwords through an asynchronous task and reacts to the server's reply. A
 * password passed in the arguments under "password" stands in for the current-password field,
 * which is then hidden. Each request task is kept in a field so a repeated request cancels the
 * earlier one, and the change task is also cancelled when the view is destroyed.
 */
package com.dradavex.miraplace.fragment.member;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.ForgetPasswordActivity;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.utils.Utility;

public class ChangePasswordFragment extends BaseAutoLogoutTabFragment {
    ProgressBar pb;
    TextView tvDesc;
    TextView tvLabelNew, tvLabelCurrent, tvLabelConfirm;
    EditText etCurrent, etNew, etConfirm;

    ConnectionManager.ChangePasswordTask mChangePasswordTask;
    ConnectionManager.GetIntroTask mGetIntroTask;

    /**
     * Password supplied by the caller; when non-null it is sent as the old password instead of the
     * text in etCurrent, and validateInput skips the current-password check.
     */
    String oldPassword;

    /**
     * Always gives the fragment a non-null arguments Bundle, so getArguments() later returns
     * either the caller's bundle or an empty one.
     */
    public static BaseControlToolbarFragment newInstance(Bundle args) {
        BaseControlToolbarFragment fragment = new ChangePasswordFragment();
        if(args != null){
            fragment.setArguments(args);
        } else{
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    @Override
    protected void connectViews(View rootView){
        pb = rootView.findViewById(R.id.pb);
        tvDesc = rootView.findViewById(R.id.tv_change_pwd_desc);
        tvLabelNew = rootView.findViewById(R.id.tv_label_change_pwd_new);
        tvLabelCurrent = rootView.findViewById(R.id.tv_label_change_pwd_current);
        tvLabelConfirm = rootView.findViewById(R.id.tv_label_change_pwd_confirm);

        etCurrent = rootView.findViewById(R.id.et_change_pwd_current);
        etNew = rootView.findViewById(R.id.et_change_pwd_new);
        etConfirm = rootView.findViewById(R.id.et_change_pwd_confirm);
    }

    @Override
    protected void setTextLang(){
        tvDesc.setText(strIntro);
        tvLabelNew.setText(Language.getString("change_pwd_new_pwd", getContext()));
        tvLabelCurrent.setText(Language.getString("change_pwd_current_pwd", getContext()));
        tvLabelConfirm.setText(Language.getString("change_pwd_confirm_pwd", getContext()));
    }

    /**
     * Intro text from the server; it is null until getIntro's task succeeds, so a setTextLang call
     * before then leaves the description blank.
     */
    String strIntro;

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_change_pwd", getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Submit lives in the toolbar rather than in the layout, and its taps run
        // submitButtonClickedListener.
        updateToolbarRightText(true, Language.getString("submit", getContext()), R.color.accent, submitButtonClickedListener);

        if(getArguments() != null){
            oldPassword = getArguments().getString("password", null);
        }

        // A password passed in the arguments replaces the "current password" input
        if(oldPassword != null && oldPassword.length() > 0){
            tvLabelCurrent.setVisibility(View.GONE);
            etCurrent.setVisibility(View.GONE);
        }

        // Fetched on each activity creation; the result also fills strIntro so setTextLang can
        // reapply it later.
        getIntro();
    }

    void getIntro() {
        // Cancels any earlier intro request so only the newest result writes tvDesc.
        if (mGetIntroTask != null) {
            mGetIntroTask.cancel(true);
        }

        mGetIntroTask = new ConnectionManager.GetIntroTask(new ApiResultClass.GetChangePWDIntroParams(getContext())) {
            @Override
            public void onPostExecute(ApiResultClass.GetIntroResult result) {
                super.onPostExecute(result);
                // A null result leaves the description as it was.
                if (result != null) {
                    strIntro = result.text;
                    tvDesc.setText(strIntro);
                }
            }
        };
        mGetIntroTask.setProgressBar(pb);
        mGetIntroTask.execute();
    }

    View.OnClickListener submitButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(validateInput()){
                doChangePassword();
            }
        }
    };

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one alert at a
     * time. Emptiness is tested on the raw text, while the match and format checks use trimmed
     * text. A new value of "abc1 " and a confirm value of "abc1" count as equal. A field holding
     * only spaces passes the emptiness check but is compared as "".
     */
    boolean validateInput(){

        // Applies only when no password came from the arguments.
        if(oldPassword == null && etCurrent.getText().length() == 0){
            showCurrentPWDMissingAlert();
            return false;
        }

        if(etNew.getText().length() == 0){
            showNewPWDMissingAlert();
            return false;
        }

        if(etConfirm.getText().length() == 0){
            showConfirmPWDMissingAlert();
            return false;
        }

        if(!etNew.getText().toString().trim().equals(etConfirm.getText().toString().trim())){
            showPWDMismatchAlert();
            return false;
        }

        // Only the trimmed new password goes through the format check in
        // Utility.validatePWDFormat.
        if(!Utility.validatePWDFormat(etNew.getText().toString().trim())){
            showPWDFormatErrorAlert();
            return false;
        }

        return true;
    }

    void showCurrentPWDMissingAlert(){
        Utility.showAlert(getContext(), null , Language.getString("change_pwd_missing_current", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showNewPWDMissingAlert(){
        Utility.showAlert(getContext(), null , Language.getString("change_pwd_missing_new_pwd", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showConfirmPWDMissingAlert(){
        Utility.showAlert(getContext(), null , Language.getString("change_pwd_missing_confirm_pwd", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showPWDMismatchAlert(){
        Utility.showAlert(getContext(), null , Language.getString("alert_signup_pwd_mismatch", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showPWDFormatErrorAlert(){
        Utility.showAlert(getContext(), null , Language.getString("alert_signup_pwd_format_incorrect_msg", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void doChangePassword() {
        if (mChangePasswordTask != null) {
            mChangePasswordTask.cancel(true);
        }
        // Both passwords are trimmed before sending, matching what validateInput compared.
        String oldPwd = oldPassword == null ? etCurrent.getText().toString().trim() : oldPassword;
        String newPwd = etNew.getText().toString().trim();

        mChangePasswordTask = new ConnectionManager.ChangePasswordTask(new ApiResultClass.MiraChangePWDParams(getContext(), oldPwd, newPwd)) {
            @Override
            public void onPostExecute(ApiResultClass.MiraMemberResult result) {
                super.onPostExecute(result);

                // getContext() is null once the fragment is detached, so a reply arriving after
                // the user leaves the screen shows nothing.
                if(result != null && result.success && getContext() != null){
                    // The stored force-change-password flag is cleared only on a successful reply.
                    Preferences.setForceChangePWD(getContext(), false);
                    Utility.hideSoftKeyboard(getActivity());
                    // Navigation away happens only from this alert's button, so a successful reply
                    // without a message leaves the user on this screen.
                    if(result.msg != null){
                        Utility.showAlert(getContext(), null , result.msg, Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if(getActivity() == null){
                                    return;
                                }

                                // When opened from the forgot-password activity, the activity
                                // reports RESULT_OK to its caller and closes; any other host pops
                                // the fragment with a back press.
                                if(getActivity() instanceof ForgetPasswordActivity){
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                } else {
                                    getActivity().onBackPressed();
                                }
                            }
                        }, null, false);
                    }
                }

                // Failure replies show the server's message when there is one; a null result shows
                // nothing.
                if(result != null && !result.success && getContext() != null){
                    if(result.msg != null){
                        Utility.showAlert(getContext(), null , result.msg, Language.getString("confirm", getContext()), null, null, null, true);
                    }
                }
            }
        };
        mChangePasswordTask.setProgressBar(pb);
        mChangePasswordTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard and cancels the pending change request along with the view.
        Utility.hideSoftKeyboard(getActivity());
        if (mChangePasswordTask != null) {
            mChangePasswordTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.fragment_change_pwd;
    }
}
