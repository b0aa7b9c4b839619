/*
 * Screen where a signed-in member changes mobile number, country, email, driver flag and TST flag.
 * On activity creation it chains requests: intro text, then the registration master with the
 * country list, then the member profile, after which the empty form is shown. Submit validates the
 * input; a new email first goes through a duplicate check, a verification-code request and
 * MemberSignUpActivity, and the update is sent only when that activity returns RESULT_OK.
 * Otherwise the update is sent at once, with only the fields that differ from the stored profile.
 * One field per task lets a restart cancel the previous task and lets onDestroyView cancel them
 * all.
 */
package com.dradavex.miraplace.fragment.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MemberSignUpActivity;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.APIResponseObserver;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.utils.Utility;

import kotlin.Unit;

/**
 * Also acts as the click listener for the three selector text views, routed by view id in onClick.
 */
public class EditMemberProfileFragment extends BaseAutoLogoutTabFragment implements View.OnClickListener {
    public static final String TAG = "EditMemberProfileFragment";
    /**
     * Request code for MemberSignUpActivity; onActivityResult resumes the profile update only when
     * this code comes back with RESULT_OK.
     */
    public static final int VERIFY_EMAIL_RequestCode = 1234;

    ProgressBar pb;

    LinearLayout llContent;
    TextView tvDesc;
    TextView tvLabelCountry;
    TextView tvLabelMobile;
    TextView tvLabelEmail;
    TextView tvLabelDriver;
    TextView tvLabelTST;
    EditText etMobile;
    EditText etEmail;
    TextView tvCountry;
    TextView tvDriver;
    TextView tvTST;
    public static final boolean HIDE_ORIGINAL_DATA = true;

    /**
     * A null bundle is replaced by an empty one, so a fragment built here always has non-null
     * arguments.
     */
    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment frag = new EditMemberProfileFragment();
        if (bundle != null){
            frag.setArguments(bundle);
        }else{
            frag.setArguments(new Bundle());
        }

        return frag;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_edit_profile;
    }

    @Override
    protected void connectViews(View v) {
        pb = v.findViewById(R.id.pb);

        llContent = v.findViewById(R.id.ll_content);
        tvDesc = v.findViewById(R.id.tv_edit_profile_desc);
        tvLabelCountry = v.findViewById(R.id.tv_label_country);
        tvLabelMobile = v.findViewById(R.id.tv_label_mobile);
        tvLabelEmail = v.findViewById(R.id.tv_label_email);
        tvLabelDriver = v.findViewById(R.id.tv_label_driver);
        tvLabelTST = v.findViewById(R.id.tv_label_tst);
        etMobile = v.findViewById(R.id.et_mobile);
        etEmail = v.findViewById(R.id.et_email);
        tvCountry = v.findViewById(R.id.tv_country);
        tvDriver = v.findViewById(R.id.tv_driver);
        tvTST = v.findViewById(R.id.tv_tst);

        // Only the three selector views get clicks; mobile and email are typed into their
        // EditTexts.
        tvCountry.setOnClickListener(this);
        tvDriver.setOnClickListener(this);
        tvTST.setOnClickListener(this);
    }

    @Override
    protected void setTextLang() {
        // strIntro is null until getIntro's callback runs, and that callback sets tvDesc itself,
        // so either order shows the latest intro.
        tvDesc.setText(strIntro);
        tvLabelCountry.setText(Language.getString("edit_country", getContext()));
        tvLabelMobile.setText(Language.getString("edit_mobile", getContext()));
        tvLabelEmail.setText(Language.getString("edit_email", getContext()));
        tvLabelDriver.setText(Language.getString("is_driver", getContext()));
        tvLabelTST.setText(Language.getString("is_in_tst", getContext()));
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_edit_profile", getContext());
    }

    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        // The toolbar's right-hand "submit" text is the form's only submit control; it runs
        // submitButtonClickedListener.
        updateToolbarRightText(true, Language.getString("submit", getContext()), R.color.accent, submitButtonClickedListener);

        // Kept invisible until setupContent runs, so no selector can be opened before strCountry
        // exists.
        llContent.setVisibility(View.INVISIBLE);

        // Both guards are reset here; each is otherwise cleared only inside its task's callback.
        isValidatingEmail = false;
        isUpdatingProfile = false;

        // Order matters: index 0 is "no" and index 1 is "yes", so a picked list position is stored
        // directly as the 0/1 flag that doUpdateMemberProfile maps to "N"/"Y".
        strYesNo = new String[2];
        strYesNo[0] = Language.getString("no", getContext());
        strYesNo[1] = Language.getString("yes", getContext());

        if (pb != null) {
            pb.setVisibility(View.GONE);
        }

        // Starts the load chain getIntro → getRegMaster → getMemberProfile → setupContent; each
        // step runs from the previous step's callback.
        getIntro();
    }

    /**
     * Same order as mMiraRegMasterResult.result.country, so one index selects both the shown name
     * and the country code.
     */
    String[] strCountry;
    String[] strYesNo;
    /**
     * -1 means nothing picked; otherwise it is an index into strCountry or strYesNo.
     */
    int countryOfResidence = -1;
    int isDriver = -1;
    int isInTST = -1;

    void setupContent(){
        llContent.setVisibility(View.VISIBLE);
        // Fills the names and sets countryOfResidence to the last entry whose code matches the
        // member's country code, ignoring case.
        strCountry = new String[mMiraRegMasterResult.result.country.size()];
        for (int i = 0; i < mMiraRegMasterResult.result.country.size(); i++){
            strCountry[i] = mMiraRegMasterResult.result.country.get(i).name;
            if (mMiraRegMasterResult.result.country.get(i).code.equalsIgnoreCase(ApiDataManager.getMemberInfo().result.data.countrycode)){
                countryOfResidence = i;
            }
        }
        // "Y" and "N" map to 1 and 0, ignoring case; any other value, including null, maps to -1.
        String driver = ApiDataManager.getMemberInfo().result.data.driver;
        if ("Y".equalsIgnoreCase(driver)){
            isDriver = 1;
        }else if ("N".equalsIgnoreCase(driver)){
            isDriver = 0;
        }else{
            isDriver = -1;
        }
        String workInTst = ApiDataManager.getMemberInfo().result.data.work_in_TST;
        if ("Y".equalsIgnoreCase(workInTst)){
            isInTST = 1;
        }else if ("N".equalsIgnoreCase(workInTst)){
            isInTST = 0;
        }else{
            isInTST = -1;
        }

        // The member's current data is hidden: the form always starts empty
        countryOfResidence = -1;
        isInTST = -1;
        isDriver = -1;
        // The views are cleared along with the flags, so what is shown matches the -1 state that
        // validateInput treats as untouched.
        etMobile.setText("");
        tvCountry.setText("");
        etEmail.setText("");
        tvDriver.setText("");
        tvTST.setText("");
    }

    /**
     * Checks run in order and the first failure shows its alert and returns false: all five fields
     * empty; mobile without country; country without mobile; a bad number for HK, MO or CN; a bad
     * email pattern. Numbers for other countries are not format-checked. A driver choice alone
     * passes. Example: country "CN" with mobile "123" reaches isValidMobileChina and fails only if
     * that check rejects it.
     */
    boolean validateInput(){
        if (etEmail.getText().length() == 0
            && etMobile.getText().length() == 0
            && countryOfResidence == -1
            && isDriver == -1
            && isInTST == -1) {
            showInputAtLeastOneFieldAlert();
            return false;
        }else{
            if (etMobile.getText().toString().length() > 0 && countryOfResidence == -1){
                showMissingCountryAlert();
                return false;
            }else if (countryOfResidence >= 0){
                if (etMobile.getText().toString().length() <= 0){
                    showMissingMobileAlert();
                    return false;
                }else{
                    // The index comes from setupContent or countrySelectedListener, so it stays
                    // inside the country list.
                    String countryCode = mMiraRegMasterResult.result.country.get(countryOfResidence).code;
                    if (countryCode.equalsIgnoreCase("HK")){
                        if (etMobile.getText().toString().length() > 0){
                            if (!Utility.isValidMobileHK(etMobile.getText().toString())){
                                showInvalidMobileAlert();
                                return false;
                            }
                        }
                    }else if (countryCode.equalsIgnoreCase("MO")){
                        if (etMobile.getText().length() > 0){
                            if (!Utility.isValidMobileMacau(etMobile.getText().toString())){
                                showInvalidMobileAlert();
                                return false;
                            }
                        }
                    }else if (countryCode.equalsIgnoreCase("CN")){
                        if (etMobile.getText().toString().length() > 0){
                            if (!Utility.isValidMobileChina(etMobile.getText().toString())){
                                showInvalidMobileAlert();
                                return false;
                            }
                        }
                    }
                }
            }
            // The email is checked whether or not a mobile or country was given.
            if (etEmail.getText().length() > 0) {
                if (!Utility.validateEmailAddressPattern(etEmail.getText().toString())) {
                    showInvalidEmailAlert();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True while a duplicate-email check is running; it blocks a second check and is cleared in
     * that task's callback.
     */
    boolean isValidatingEmail;
    /**
     * Set only when the registration master request succeeds; setupContent, validateInput and
     * doUpdateMemberProfile index its country list.
     */
    ApiResultClass.MiraRegMasterResult mMiraRegMasterResult;

    View.OnClickListener submitButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateInput()){
                checkIsDuplicateEmail();
            }
        }
    };

    void checkIsDuplicateEmail(){
        String signUpEmail = etEmail.getText().toString().trim();
        if (signUpEmail.length() == 0 || signUpEmail.equalsIgnoreCase(ApiDataManager.getMemberInfo().result.data.email)){
            doUpdateMemberProfile();
        }else{
            // Returns while a check is running, so repeated taps do not start more checks.
            if (isValidatingEmail){
                return;
            }

            if (mCheckIsDuplicateEmailTask != null){
                mCheckIsDuplicateEmailTask.cancel(true);
            }
            isValidatingEmail = true;
            mCheckIsDuplicateEmailTask = new ConnectionManager.CheckIsDuplicateEmailTask(new ApiResultClass.MiraIsDuplicateEmailParams(etEmail.getText().toString().trim(), getContext())){
                @Override
                public void onPostExecute(ApiResultClass.BaseMiraResult params) {
                    // Cleared before the outcome is handled, so the member can submit again after
                    // a failure.
                    isValidatingEmail = false;
                    if (pb != null){
                        pb.setVisibility(View.GONE);
                    }

                    // A successful check leads to the verification-code request; a failure with a
                    // message shows it; a null result, or a failure with no message, shows
                    // nothing.
                    if (params != null && params.success) {
                        getSignUpVerification();
                    }else if (params != null && params.msg != null) {
                        if (getContext() != null){
                            Utility.showAlert(getContext(), null, params.msg, Language.getString("confirm", getContext()), null, null, null, true);
                        }
                    }
                }
            };
            mCheckIsDuplicateEmailTask.setProgressBar(pb);
            mCheckIsDuplicateEmailTask.execute();

        }
    }

    /**
     * Requests a code for the trimmed email using the device UDID and the member's "firstname
     * lastname". Whatever the task returns, even null, MemberSignUpActivity is then opened in
     * email-only mode for the same email and name.
     */
    void getSignUpVerification(){
        if (mGetSignUpVerificationTask != null){
            mGetSignUpVerificationTask.cancel(true);
        }
        String signUpEmail = etEmail.getText().toString().trim();
        mGetSignUpVerificationTask = new ConnectionManager.GetSignUpVerificationTask(
                new ApiResultClass.GetSignUpVerificationCodeParams(true,
                        Preferences.getUDID(getContext()),
                        signUpEmail,
                        ApiDataManager.getMemberInfo().result.data.firstname + " " + ApiDataManager.getMemberInfo().result.data.lastname)){
            @Override
            public void onPostExecute(ApiResultClass.SignUpVerificationResult params) {
                super.onPostExecute(params);
                Intent i = new Intent(getActivity(), MemberSignUpActivity.class);
                i.putExtra("email", etEmail.getText().toString().trim());
                i.putExtra("name", ApiDataManager.getMemberInfo().result.data.firstname + " " + ApiDataManager.getMemberInfo().result.data.lastname);
                i.putExtra("verifyEmailOnly", true);
                // The result goes to onActivityResult, which sends the update only on RESULT_OK.
                startActivityForResult(i, VERIFY_EMAIL_RequestCode);
            }
        };
        mGetSignUpVerificationTask.setProgressBar(pb);
        mGetSignUpVerificationTask.execute();
    }

    /**
     * Kept so setTextLang can show the intro again when the texts are reapplied.
     */
    String strIntro;
    void getIntro(){
        if (mGetIntroTask != null){
            mGetIntroTask.cancel(true);
        }
        mGetIntroTask = new ConnectionManager.GetIntroTask(new ApiResultClass.GetEditProfileIntroParams(getContext())){
            @Override
            public void onPostExecute(ApiResultClass.GetIntroResult params) {
                super.onPostExecute(params);
                // A null result keeps the old intro, but the chain still moves on to getRegMaster.
                if (params != null){
                    strIntro = params.text;
                    tvDesc.setText(strIntro);
                }
                getRegMaster();
            }
        };
        mGetIntroTask.setProgressBar(pb);
        mGetIntroTask.execute();
    }

    void getRegMaster(){
        if (mGetMemberRegMasterTask != null){
            mGetMemberRegMasterTask.cancel(true);
        }
        mGetMemberRegMasterTask = new ConnectionManager.GetMemberRegMasterTask(new ApiResultClass.MiraGetRegMasterParams(Language.getLanguage(getContext()), Preferences.getAuthKey(getContext()))){
            @Override
            public void onPostExecute(ApiResultClass.MiraRegMasterResult params) {
                super.onPostExecute(params);
                // A null result, a detached fragment or an unsuccessful result ends the chain
                // here, leaving the form invisible.
                if (params == null || getContext() == null){
                    return;
                }
                if (params.success){
                    mMiraRegMasterResult = params;
                    getMemberProfile();
                }
            }
        };
        mGetMemberRegMasterTask.setProgressBar(pb);
        mGetMemberRegMasterTask.execute();
    }

    /**
     * One field per request type lets a restart cancel the previous task of that type and lets
     * onDestroyView cancel every pending task.
     */
    ConnectionManager.GetIntroTask mGetIntroTask;
    ConnectionManager.CheckIsDuplicateEmailTask mCheckIsDuplicateEmailTask;
    ConnectionManager.GetMemberRegMasterTask mGetMemberRegMasterTask;
    ConnectionManager.GetMemberProfileTask mGetMemberProfileTask;

    public void getMemberProfile() {
        if (mGetMemberProfileTask != null) {
            mGetMemberProfileTask.cancel(true);
        }
        mGetMemberProfileTask = new ConnectionManager.GetMemberProfileTask(new ApiResultClass.MiraGetMemberProfileParams(getContext()), getContext()) {
            @Override
            public void onPostExecute(ApiResultClass.MiraMemberResult params) {
                super.onPostExecute(params);
                // On success the profile is stored in ApiDataManager and the form is shown;
                // otherwise the stored member info is cleared and the form stays hidden.
                if (params != null && params.success && params.result != null) {
                    ApiDataManager.setMemberInfo(params);
                    setupContent();
                } else {
                    ApiDataManager.setMemberInfo(null);
                }
            }
        };

        mGetMemberProfileTask.setProgressBar(pb);
        mGetMemberProfileTask.execute();
    }

    boolean isUpdatingProfile;
    ConnectionManager.UpdateMemberProfileTask mUpdateMemberProfileTask;
    ConnectionManager.GetSignUpVerificationTask mGetSignUpVerificationTask;

    /**
     * Guarded by isUpdatingProfile so only one update runs at a time; the flag is cleared in the
     * task's callback.
     */
    void doUpdateMemberProfile(){
        if (isUpdatingProfile){
            return;
        }
        isUpdatingProfile = true;

        if (mUpdateMemberProfileTask != null){
            mUpdateMemberProfileTask.cancel(true);
        }

        // Only fields that differ from the current profile are sent; the rest are null
        String mobile = etMobile.getText().toString().trim();
        // Example: stored mobile "91234567", typed "91234567" or left empty → null, so no mobile
        // change is sent.
        if (mobile.length() == 0 || mobile.equalsIgnoreCase(ApiDataManager.getMemberInfo().result.data.mobile)){
            mobile = null;
        }
        // Final copy for the callback, because mobile is reassigned above.
        final String finalMobile = mobile;

        // Starts as "" so the isEmpty test below also covers "no country picked".
        String country = "";
        if (countryOfResidence >= 0){
            country = mMiraRegMasterResult.result.country.get(countryOfResidence).code;
        }
        if (country.isEmpty() || country.equalsIgnoreCase(ApiDataManager.getMemberInfo().result.data.countrycode)){
            country = null;
        }

        String email = etEmail.getText().toString().trim();
        if (email.length() == 0 || email.equalsIgnoreCase(ApiDataManager.getMemberInfo().result.data.email)){
            email = null;
        }
        // Flag 1 → "Y", 0 → "N", -1 → null; a value equal to the stored one, ignoring case, is
        // then dropped. Example: stored "y", picked yes → "Y" → null.
        String driver = null;
        String tst = null;
        if (isDriver == 1){
            driver = "Y";
        }else if (isDriver == 0){
            driver = "N";
        }else{
            driver = null;
        }

        if (driver != null && driver.equalsIgnoreCase(ApiDataManager.getMemberInfo().result.data.driver)){
            driver = null;
        }
        if (isInTST == 1){
            tst = "Y";
        }else if (isInTST == 0){
            tst = "N";
        }else{
            tst = null;
        }
        if (tst != null && tst.equalsIgnoreCase(ApiDataManager.getMemberInfo().result.data.work_in_TST)){
            tst = null;
        }
        // Argument order is mobile, country, email, driver, tst, each null when unchanged.
        mUpdateMemberProfileTask = new ConnectionManager.UpdateMemberProfileTask(new ApiResultClass.MiraUpdateMemberProfileParam(Language.getLanguage(getContext()), Preferences.getAuthKey(getContext()),
                mobile, country, email, driver, tst)){
            @Override
            public void onPostExecute(ApiResultClass.BaseMiraResult params) {
                super.onPostExecute(params);
                // Cleared before the context check, so the guard is reset even when the fragment
                // is detached.
                isUpdatingProfile = false;
                if (getContext() == null){
                    return;
                }
                Utility.hideSoftKeyboard(getActivity());
                if (params != null && params.success){
                    // A changed mobile is also sent through APIManager.updateCRSMemberMobile for
                    // the member's number, but only after the profile update succeeds.
                    if (finalMobile != null){
                        updateCRSMemberMobile(ApiDataManager.getMemberData().memberno, finalMobile);
                    }
                    // The screen closes through onBackPressed only after the member confirms the
                    // server message; with no message, or on failure, nothing is shown and the
                    // screen stays.
                    if (params.msg != null){
                        Utility.showAlert(getContext(), null, params.msg, Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                getActivity().onBackPressed();
                            }
                        }, null, false);
                    }
                }
            }
        };
        mUpdateMemberProfileTask.setProgressBar(pb);
        mUpdateMemberProfileTask.execute();

    }

    /**
     * Holds the open selector dialog; showSelection cancels any earlier one, and each item
     * listener dismisses it.
     */
    Dialog alertDialog;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_country) {
            // strCountry is built in setupContent, which also makes these views visible, so it
            // exists by the time they can be tapped.
            showSelection(strCountry, countrySelectedListener);
        } else if (id == R.id.tv_driver) {
            showSelection(strYesNo, isDriverSelectedListener);
        } else if (id == R.id.tv_tst) {
            showSelection(strYesNo, isInTSTSelectedListener);
        }
    }

    AdapterView.OnItemClickListener countrySelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            // The list position equals the index into strCountry and the country list, because the
            // adapter is built from that same array.
            countryOfResidence = index;
            tvCountry.setText(strCountry[countryOfResidence]);
            alertDialog.dismiss();
        }
    };

    AdapterView.OnItemClickListener isDriverSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            // Position 0 or 1 becomes the flag directly, because strYesNo holds "no" then "yes".
            isDriver = index;
            tvDriver.setText(strYesNo[isDriver]);
            alertDialog.dismiss();
        }
    };

    AdapterView.OnItemClickListener isInTSTSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            isInTST = index;
            tvTST.setText(strYesNo[isInTST]);
            alertDialog.dismiss();
        }
    };

    /**
     * Shows the items as a plain list in a dialog; picking a row calls the given listener, which
     * stores the index, updates the text view and dismisses alertDialog.
     */
    void showSelection(String[] items, AdapterView.OnItemClickListener listener){
        if (alertDialog != null){
            alertDialog.cancel();
            alertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        ListView listView = new ListView(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(listener);

        builder.setView(listView);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * This helper and the ones below show a localized message with a confirm button.
     */
    void showInputAtLeastOneFieldAlert(){
        Utility.showAlert(getContext(), null, Language.getString("edit_profile_at_least_one_field", getContext()),
                Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showMissingFieldsAlert() {
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_missing_fields", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showInvalidEmailAlert(){
        Utility.showAlert(getContext(), null, Language.getString("login_email_invalid_msg", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showInvalidMobileAlert(){
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_invalid_mobile", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showMissingMobileAlert(){
        Utility.showAlert(getContext(), null, Language.getString("edit_profile_input_mobile", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showMissingCountryAlert(){
        Utility.showAlert(getContext(), null, Language.getString("edit_profile_input_country", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    private void updateCRSMemberMobile(final String memberNo, final String mobile) {
        // The observer's callback ignores the Boolean result and returns Unit, so the outcome of
        // this mobile update is not shown.
        APIManager.INSTANCE.updateCRSMemberMobile(memberNo, mobile, getContext()).subscribe(new APIResponseObserver<Boolean>(this, false, result -> Unit.INSTANCE));
    }

    @Override
    public void onDestroyView() {
        // Every pending task is asked to cancel before the views go away, since their callbacks
        // touch views and start further requests.
        if (mGetIntroTask != null) {
            mGetIntroTask.cancel(true);
        }
        if (mCheckIsDuplicateEmailTask != null) {
            mCheckIsDuplicateEmailTask.cancel(true);
        }
        if (mGetMemberRegMasterTask != null) {
            mGetMemberRegMasterTask.cancel(true);
        }
        if (mGetMemberProfileTask != null) {
            mGetMemberProfileTask.cancel(true);
        }
        if (mUpdateMemberProfileTask != null) {
            mUpdateMemberProfileTask.cancel(true);
        }
        if (mGetSignUpVerificationTask != null) {
            mGetSignUpVerificationTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Verification cancelled or failed leaves the form as it is; only RESULT_OK with
        // VERIFY_EMAIL_RequestCode sends the update.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == VERIFY_EMAIL_RequestCode) {
                doUpdateMemberProfile();
            }
        }
    }
}
