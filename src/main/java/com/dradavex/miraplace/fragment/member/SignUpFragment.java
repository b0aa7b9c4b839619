/*
 * Drives a member sign-up form. It localizes labels, fetches an intro text and then the
 * registration master lists of countries and income ranges, and shows the form only once that
 * master data has arrived. Choices made in list and number-picker dialogs are kept on the fragment
 * as indexes and date parts, so setupContent can redraw them when the view is rebuilt. The toolbar
 * submit button runs validateInput, then a duplicate-email check, then a verification-code
 * request, and finally packs the entered data into registration params for the hosting
 * MemberSignUpActivity. All dialogs share one alertDialog slot, and onDestroyView cancels every
 * pending request.
 */
package com.dradavex.miraplace.fragment.member;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.KTStaticMethod;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.InAppBrowserActivity;
import com.dradavex.miraplace.activity.MemberSignUpActivity;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements View.OnClickListener so every tappable field goes through the single onClick switch,
 * keyed by view id.
 */
public class SignUpFragment extends BaseControlToolbarFragment implements View.OnClickListener {

    TextView tvTopDesc1;
    TextView tvTopDesc2;
    TextView tvLabelRequired;
    TextView tvLabelName;
    TextView tvLabelDoB;
    TextView tvLabelCountry;
    TextView tvLabelContact;
    TextView tvLabelMobile;
    TextView tvLabelEmail;
    TextView tvLabelIncome;
    TextView tvLabelDriver;
    TextView tvLabelTST;
    TextView tvLabelAccPWD;
    TextView tvLabelPWD;
    TextView tvLabelPWDConfirm;
    TextView tvTnC;
    TextView tvPromotion;

    TextView tvSalutation;
    TextView tvDobMonth;
    TextView tvDobYear;
    TextView tvIncomeRange;
    TextView tvCountry;
    TextView tvDriver;
    TextView tvTST;

    ImageView ivTnC;
    ImageView ivPromotion;

    EditText etFirstName;
    EditText etSurname;
    EditText etMobile;
    EditText etEmail;
    EditText etPWD;
    EditText etConfirmPWD;

    ScrollView svMain;
    ProgressBar pb;

    /**
     * The one dialog on screen at a time. Each picker replaces it and each item listener dismisses
     * it, so opening a new picker does not leave an older one showing.
     */
    Dialog alertDialog;

    /**
     * Cached intro text. Together with mMiraRegMasterResult it lets duringCreateView skip the
     * network on a rebuilt view. It is null when the intro fetch failed, which forces both fetches
     * again next time.
     */
    String strIntro;
    boolean introReady;
    boolean regMasterReady;

    /**
     * A calendar pinned to 2016, used only to ask how many days a month has. 2016 is a leap year,
     * so February allows 29 days and a 29 February birthday can be picked.
     */
    Calendar cal2016;

    /**
     * Birthday parts, -1 while unset. Month and day are 1-based and are set together by the month
     * dialog, while the year is optional and is set separately.
     */
    int dobMonth = -1;
    int dobDay = -1;
    int dobYear = -1;

    ConnectionManager.GetIntroTask mGetIntroTask;
    ConnectionManager.GetMemberRegMasterTask mGetMemberRegMasterTask;
    ConnectionManager.GetSignUpVerificationTask mGetSignUpVerificationTask;
    ConnectionManager.CheckIsDuplicateEmailTask mCheckIsDuplicateEmailTask;
    ConnectionManager.RegisterMemberTask mRegisterMemberTask;

    /**
     * Master lists from the server. strCountry and strIncomeRange are built from it in the same
     * order, so a chosen list position indexes both the display array and this result.
     */
    ApiResultClass.MiraRegMasterResult mMiraRegMasterResult;

    String[] strSalutation;
    String[] strYesNo;
    String[] strIncomeRange;
    String[] strCountry;

    /**
     * Always attaches an arguments bundle, using an empty one when b is null, so later
     * getArguments calls on this fragment get a bundle.
     */
    public static BaseControlToolbarFragment newInstance(Bundle b) {
        BaseControlToolbarFragment f = new SignUpFragment();
        if (b != null) {
            f.setArguments(b);
        } else {
            f.setArguments(new Bundle());
        }

        return f;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_member_signup;
    }

    @Override
    protected void connectViews(View v) {

        svMain = (ScrollView) v.findViewById(R.id.sv_signup);
        pb = (ProgressBar) v.findViewById(R.id.pb);

        tvTopDesc1 = (TextView) v.findViewById(R.id.tv_signup_top_desc);
        tvTopDesc2 = (TextView) v.findViewById(R.id.tv_signup_top_desc2);
        tvLabelRequired = (TextView) v.findViewById(R.id.tv_label_required);
        tvLabelName = (TextView) v.findViewById(R.id.tv_label_name);
        tvLabelDoB = (TextView) v.findViewById(R.id.tv_label_birthday);
        tvLabelCountry = (TextView) v.findViewById(R.id.tv_label_country);
        tvLabelContact = (TextView) v.findViewById(R.id.tv_signup_contact_info);
        tvLabelMobile = (TextView) v.findViewById(R.id.tv_label_mobile);
        tvLabelEmail = (TextView) v.findViewById(R.id.tv_label_email);
        tvLabelIncome = (TextView) v.findViewById(R.id.tv_label_income_range);
        tvLabelDriver = (TextView) v.findViewById(R.id.tv_label_driver);
        tvLabelTST = (TextView) v.findViewById(R.id.tv_label_tst);
        tvLabelAccPWD = (TextView) v.findViewById(R.id.tv_label_acc_desc);
        tvLabelPWD = (TextView) v.findViewById(R.id.tv_label_pwd);
        tvLabelPWDConfirm = (TextView) v.findViewById(R.id.tv_label_pwd_confirm);
        tvTnC = (TextView) v.findViewById(R.id.tv_tnc);
        tvPromotion = (TextView) v.findViewById(R.id.tv_promotion);

        tvSalutation = (TextView) v.findViewById(R.id.tv_signup_salute);
        etFirstName = (EditText) v.findViewById(R.id.et_first_name);
        etSurname = (EditText) v.findViewById(R.id.et_surname);
        tvDobMonth = (TextView) v.findViewById(R.id.tv_dob_month);
        tvDobYear = (TextView) v.findViewById(R.id.tv_dob_year);
        etMobile = (EditText) v.findViewById(R.id.et_mobile);
        etEmail = (EditText) v.findViewById(R.id.et_email);
        tvIncomeRange = (TextView) v.findViewById(R.id.tv_income_range);
        tvCountry = (TextView) v.findViewById(R.id.tv_country);
        tvDriver = (TextView) v.findViewById(R.id.tv_driver);
        tvTST = (TextView) v.findViewById(R.id.tv_tst);
        etPWD = (EditText) v.findViewById(R.id.et_pwd);
        etConfirmPWD = (EditText) v.findViewById(R.id.et_pwd_confirm);

        ivTnC = (ImageView) v.findViewById(R.id.iv_tnc_checkbox);
        ivPromotion = (ImageView) v.findViewById(R.id.iv_promotion_checkbox);
    }

    @Override
    protected void setTextLang() {

        tvTopDesc2.setText(Language.getString("sign_up_data_accuracy", getContext()));
        tvLabelRequired.setText(Language.getString("required", getContext()));
        tvLabelName.setText(Language.getString("name", getContext()));

        tvSalutation.setHint("--*");
        etFirstName.setHint(Language.getString("first_name", getContext()));
        etSurname.setHint(Language.getString("surname", getContext()));
        tvLabelDoB.setText(Language.getString("birthday", getContext()));
        tvDobMonth.setHint(Language.getString("placeholder_dob", getContext()));
        tvDobYear.setHint(Language.getString("placeholder_dob_year", getContext()));
        tvLabelCountry.setText(Language.getString("country", getContext()));

        tvLabelContact.setText(Language.getString("contact_required_desc", getContext()));
        tvLabelMobile.setText(Language.getString("mobile", getContext()));
        tvLabelEmail.setText(Language.getString("email", getContext()));
        tvLabelIncome.setText(Language.getString("income_range", getContext()));
        tvLabelDriver.setText(Language.getString("is_driver", getContext()));
        tvLabelTST.setText(Language.getString("is_in_tst", getContext()));

        tvLabelAccPWD.setText(Language.getString("signup_acc_desc", getContext()));
        tvLabelPWD.setText(Language.getString("pwd", getContext()));
        tvLabelPWDConfirm.setText(Language.getString("pwd_confirm", getContext()));
        tvPromotion.setText(Language.getString("check_box_promotion", getContext()));

        // The full sentence plus the two phrases inside it that become bold and clickable. The
        // phrases are passed in the same order as the spans below: terms first, privacy policy
        // second.
        String strTnCDesc = Language.getString("read_agree", getContext());
        String strTnC = Language.getString("read_agree_tnc", getContext());
        String strPP = Language.getString("read_agree_pp", getContext());

        ArrayList<String> partsToStyle = new ArrayList<>();
        partsToStyle.add(strTnC);
        partsToStyle.add(strPP);

        ArrayList<ClickableSpan> listCS = new ArrayList<>();

        listCS.add(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the membership terms in the in-app browser for the current language. If no
                // activity can handle the intent, the tap does nothing.
                try {
                    Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
                    intent.putExtra("url", Configure.getTnCMemberShip(Language.getLanguage(getContext())));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                }
            }

        });

        listCS.add(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Same as the terms span, but loads the privacy policy page.
                try {
                    Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
                    intent.putExtra("url", Configure.getPrivacy(Language.getLanguage(getContext())));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                }
            }
        });

        SpannableString ss = KTStaticMethod.Companion.makeSectionOfTextBoldAndClickCable(strTnCDesc,partsToStyle,listCS);
        tvTnC.setText(ss);
        // LinkMovementMethod is what delivers taps on the ClickableSpans to their onClick. Without
        // it the text would look styled but would not respond.
        tvTnC.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_sign_up",getContext());
    }

    @Override
    protected void duringCreateView(View v, Bundle savedInstanceState) {
        super.duringCreateView(v, savedInstanceState);

        // Day of month is fixed at 1 because the Calendar is lenient. With day 31 carried over
        // from today, setting February would roll the date into March, and getActualMaximum would
        // report 31 instead of 29.
        cal2016 = Calendar.getInstance();
        cal2016.set(Calendar.YEAR, 2016);
        cal2016.set(Calendar.DAY_OF_MONTH, 1);

        setListener();

        // Submit sits in the toolbar, so it can be tapped even before the form is shown. In that
        // state the indexes are still -1, and validateInput stops at the required-field alert.
        updateToolbarRightText(true,Language.getString("submit",getContext()),R.color.accent,submitButtonClickedListener);

        // Both pieces stay on the fragment when only its view is destroyed, so a rebuilt view
        // reuses them. Otherwise the form is hidden and the intro fetch starts, which in turn
        // triggers the master fetch.
        if (mMiraRegMasterResult != null && strIntro != null) {
            tvTopDesc1.setText(strIntro);
            setupContent();
        } else {
            svMain.setVisibility(View.INVISIBLE);
            getSignUpIntro();
        }

    }

    /**
     * Builds the display arrays for the selection dialogs. Salutation order (0 Mr, 1 Mrs, 2 Miss)
     * and yes/no order (0 No, 1 Yes) must match how proceedToSignUpVerification maps the indexes.
     * Needs mMiraRegMasterResult to be set, since it reads the country and income lists.
     */
    void initStringArray() {

        strSalutation = new String[3];
        strSalutation[0] = Language.getString("mr", getContext());
        strSalutation[1] = Language.getString("mrs", getContext());
        strSalutation[2] = Language.getString("miss", getContext());

        strYesNo = new String[2];
        strYesNo[0] = Language.getString("no", getContext());
        strYesNo[1] = Language.getString("yes", getContext());

        strCountry = new String[mMiraRegMasterResult.result.country.size()];
        for (int i = 0; i < mMiraRegMasterResult.result.country.size(); i++) {
            strCountry[i] = mMiraRegMasterResult.result.country.get(i).name;
        }

        strIncomeRange = new String[mMiraRegMasterResult.result.income_range.size()];
        for (int i = 0; i < mMiraRegMasterResult.result.income_range.size(); i++) {
            strIncomeRange[i] = mMiraRegMasterResult.result.income_range.get(i).name;
        }
    }

    /**
     * Every picker-style field and both tick boxes route to onClick; the text inputs need no
     * listener.
     */
    void setListener() {

        tvSalutation.setOnClickListener(this);
        tvIncomeRange.setOnClickListener(this);
        tvCountry.setOnClickListener(this);
        tvDriver.setOnClickListener(this);
        tvTST.setOnClickListener(this);

        ivTnC.setOnClickListener(this);
        ivPromotion.setOnClickListener(this);
        tvDobMonth.setOnClickListener(this);
        tvDobYear.setOnClickListener(this);

    }

    /**
     * Shows the form and redraws earlier choices from the saved indexes and date parts. Each index
     * is applied only when it is 0 or more, and a tick icon of 0 clears the image. Returns early
     * while there is no master data, leaving the form hidden.
     */
    void setupContent() {
        if (mMiraRegMasterResult == null) {
            return;
        }

        svMain.setVisibility(View.VISIBLE);

        initStringArray();

        if (salutation >= 0 && strSalutation != null)
            tvSalutation.setText(strSalutation[salutation]);

        if (incomeRange >= 0 && strIncomeRange != null)
            tvIncomeRange.setText(strIncomeRange[incomeRange]);

        if (countryOfResidence >= 0 && strCountry != null)
            tvCountry.setText(strCountry[countryOfResidence]);

        if (isDriver >= 0 && strYesNo != null)
            tvDriver.setText(strYesNo[isDriver]);

        if (isInTST >= 0 && strYesNo != null)
            tvTST.setText(strYesNo[isInTST]);

        // Month and day share one label; for example, month 3 and day 7 are shown as 03/07.
        if (dobDay > 0 && dobMonth > 0) {
            tvDobMonth.setText(getFormattedDob("/"));
        }

        if (dobYear > 0) {
            tvDobYear.setText(dobYear + "");
        }

        ivTnC.setImageResource(tncChecked ? R.drawable.icn_tick : 0);
        ivPromotion.setImageResource(promoChecked ? R.drawable.icn_tick : 0);

    }

    /**
     * Replaces any open dialog with a plain list of the given strings. The listener receives the
     * tapped position, which the listeners below store as the selection index.
     */
    void showSelection(String[] selections, AdapterView.OnItemClickListener listener) {

        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        ListView lv = new ListView(getContext());
        lv.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, selections));
        lv.setOnItemClickListener(listener);

        builder.setView(lv);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows month and day pickers seeded from the current birthday. Nothing is stored until
     * Confirm, so Cancel leaves dobMonth and dobDay unchanged.
     */
    void showMonthSelectionDialog() {

        if (alertDialog != null)
            alertDialog.dismiss();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View contentView = inflater.inflate(R.layout.dialog_dob_month_picker, null);
        final NumberPicker pickerMonth = (NumberPicker) contentView.findViewById(R.id.picker_month);
        final NumberPicker pickerDay = (NumberPicker) contentView.findViewById(R.id.picker_day);
        final TextView tvMonth = (TextView) contentView.findViewById(R.id.tv_picker_month);
        final TextView tvDay = (TextView) contentView.findViewById(R.id.tv_picker_day);

        tvMonth.setText(Language.getString("pickerview_month", getContext()));
        tvDay.setText(Language.getString("pickerview_day", getContext()));

        pickerMonth.setMaxValue(12);
        pickerMonth.setMinValue(1);

        // With no month chosen yet, the picker keeps its default value.
        if (dobMonth > 0) {
            pickerMonth.setValue(dobMonth);
        }

        pickerMonth.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        pickerMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Calendar months are 0-based, so picker value 2 sets month 1, and
                // getActualMaximum then gives 29 for February 2016.
                cal2016.set(Calendar.MONTH, newVal-1);
                int maxDate = cal2016.getActualMaximum(Calendar.DAY_OF_MONTH);

                // Limit the day picker to the days of the selected month
                ((NumberPicker)picker.getTag()).setMaxValue(maxDate);
            }
        });

        // The day picker is stored as the month picker's tag so the listener above can reach it
        // from its picker argument alone.
        pickerMonth.setTag(pickerDay);

        pickerDay.setMinValue(1);

        if (dobMonth <= 0) { // Month not set yet
            pickerDay.setMaxValue(31);
        } else {
            // A stored month limits the day range the same way the listener does; for example,
            // month 4 allows 30 days.
            cal2016.set(Calendar.MONTH, dobMonth-1);
            int maxDate = cal2016.getActualMaximum(Calendar.DAY_OF_MONTH);
            pickerDay.setMaxValue(maxDate);
        }

        if (dobDay > 0) {
            pickerDay.setValue(dobDay);
        }

        pickerDay.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        alertDialog = new AlertDialog.Builder(getContext())
                .setView(contentView)
                .setPositiveButton(Language.getString("confirm", getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Both values are read when Confirm is pressed and saved together, so
                        // month and day are always set as a pair.
                        NumberPicker npMonth = (NumberPicker) alertDialog.findViewById(R.id.picker_month);
                        dobMonth = npMonth.getValue();

                        NumberPicker npDay = (NumberPicker) alertDialog.findViewById(R.id.picker_day);
                        dobDay = npDay.getValue();

                        tvDobMonth.setText(getFormattedDob("/"));

                        alertDialog.dismiss();
                    }
                })
                .setNegativeButton(Language.getString("cancel", getContext()), null)
                .create();

        alertDialog.show();
    }

    /**
     * The year picker runs from 1930 to the current year. It starts at the stored year or, when
     * none is set, the current year. As with the month dialog, only Confirm stores the value.
     */
    void showYearSelectionDialog() {

        if (alertDialog != null)
            alertDialog.dismiss();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View contentView = inflater.inflate(R.layout.dialog_dob_year_picker, null);
        final NumberPicker pickerYear = (NumberPicker) contentView.findViewById(R.id.picker_year);

        pickerYear.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
        pickerYear.setMinValue(1930);
        if (dobYear > 0) {
            pickerYear.setValue(dobYear);
        } else {
            pickerYear.setValue(Calendar.getInstance().get(Calendar.YEAR));
        }

        pickerYear.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Four-digit years are unchanged by the two-digit padding.
                return String.format("%02d", value);
            }
        });

        alertDialog = new AlertDialog.Builder(getContext())
                .setView(contentView)
                .setPositiveButton(Language.getString("confirm",getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        NumberPicker npYear = (NumberPicker) alertDialog.findViewById(R.id.picker_year);
                        dobYear = npYear.getValue();

                        tvDobYear.setText(dobYear+"");

                        alertDialog.dismiss();
                    }
                })
                .setNegativeButton(Language.getString("cancel",getContext()), null)
                .create();

        alertDialog.show();
    }

    /**
     * Returns true only when every check passes. Required fields are gathered first into one
     * combined alert. The remaining checks then run in order: terms, names, mobile, email,
     * password format, password match. The first failure shows its own alert and stops.
     */
    boolean validateInput() {

        // Check required fields first
        String incompleteRequiredFields = "";
        if (salutation < 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields,"signup_title");
        }

        // A name made only of spaces counts as missing, because spaces are removed before the
        // length check.
        if (etFirstName.getText().length() == 0 || etFirstName.getText().toString().replace(" ","").length() == 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields, "first_name");
        }

        if (etSurname.getText().length() == 0 || etSurname.getText().toString().replace(" ", "").length() == 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields, "surname");
        }

        // Month and day must be set. The year is optional here and falls back to 1900 when the
        // params are built.
        if (dobDay < 0 || dobMonth < 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields, "birthday");
        }

        if (countryOfResidence < 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields, "country");
        }

        if (etMobile.getText().length() == 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields, "mobile");
        }

        if (etEmail.getText().length() == 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields, "email");
        }

        if (etPWD.getText().length() == 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields, "pwd");
        }

        if (etConfirmPWD.getText().length() == 0) {
            incompleteRequiredFields = addMandatoryFieldText(incompleteRequiredFields, "pwd_confirm");
        }

        if (incompleteRequiredFields.length() > 0) {
            // The combined message is a localized heading followed by one line per missing field.
            Utility.showAlert(getContext(), null, Language.getString("alert_signup_missing_fields_detail", getContext()) + "\n" + incompleteRequiredFields, Language.getString("confirm", getContext()), null, null, null, true);
            return false;
        }

        // Detailed check for each field

        if (!tncChecked) {
            showTnCNotChecked();
            return false;
        }

        if (!Utility.isValidName(etFirstName.getText().toString())) {
            showInvalidFirstNameAlert();
            return false;
        }

        if (!Utility.isValidName(etSurname.getText().toString())) {
            showInvalidFamilyNameAlert();
            return false;
        }

        // countryOfResidence is at least 0 here, since the required check above would otherwise
        // have returned. The mobile pattern depends on the chosen country's code; for codes other
        // than HK, MO and CN, the number only has to be non-empty.
        String countryCode = mMiraRegMasterResult.result.country.get(countryOfResidence).code;
        if (countryCode.equalsIgnoreCase("HK")) {
            if (!Utility.isValidMobileHK(etMobile.getText().toString())) {
                showInvalidMobileAlert();
                return false;
            }
        } else if (countryCode.equalsIgnoreCase("MO")) {
            if (!Utility.isValidMobileMacau(etMobile.getText().toString())) {
                showInvalidMobileAlert();
                return false;
            }
        } else if (countryCode.equalsIgnoreCase("CN")) {
            if (!Utility.isValidMobileChina(etMobile.getText().toString())) {
                showInvalidMobileAlert();
                return false;
            }
        }

        if (!Utility.validateEmailAddressPattern(etEmail.getText().toString())) {
            showInvalidEmailAlert();
            return false;
        }

        // Format is checked before the match, so a badly formed password shows the format alert
        // even when the two entries also differ.
        if (!Utility.validatePWDFormat(etPWD.getText().toString())) {
            showInvalidPWDFormatAlert();
            return false;
        }

        if (!etPWD.getText().toString().equals(etConfirmPWD.getText().toString())) {
            showPasswordMismatch();
            return false;
        }

        return true;
    }

    /**
     * Appends one bullet line per missing field, with a newline only between entries. For example,
     * adding first_name and then surname to an empty string gives two lines, each "- " plus the
     * localized label with any asterisk removed.
     */
    String addMandatoryFieldText(String strTarget, String strLangKey) {
        strTarget = strTarget + (strTarget.length() > 0 ? "\n" : "");
        strTarget = strTarget + "- " + Language.getString(strLangKey,getContext()).replace("*","");
        return strTarget;
    }

    /**
     * Set while a duplicate-email request is pending, so repeated submit taps do not start
     * another. It is cleared in the callback and in onDestroyView.
     */
    boolean isValidatingEmail = false;
    void checkIsDuplicateEmail() {
        if (isValidatingEmail) {
            return;
        }

        if (mCheckIsDuplicateEmailTask != null) {
            mCheckIsDuplicateEmailTask.cancel(true);
        }

        isValidatingEmail = true;
        (mCheckIsDuplicateEmailTask = new ConnectionManager.CheckIsDuplicateEmailTask(new ApiResultClass.MiraIsDuplicateEmailParams(etEmail.getText().toString().trim(),getContext())) {

            @Override
            public void onPostExecute(ApiResultClass.BaseMiraResult baseMiraResult) {
                isValidatingEmail = false;
                // A successful response continues to the verification-code request. Otherwise the
                // server message, when present, is shown and the progress bar is hidden.
                if (baseMiraResult != null && baseMiraResult.success) {
                    getSignUpVerification();
                } else {
                    if (baseMiraResult != null && !baseMiraResult.success && baseMiraResult.msg != null) {
                        Utility.showAlert(getContext(), null, baseMiraResult.msg, Language.getString("confirm", getContext()), null, null, null, true);
                    }

                    if (pb != null)
                        pb.setVisibility(View.GONE);
                }
            }
        }).setProgressBar(pb);

        mCheckIsDuplicateEmailTask.execute();
    }

    /**
     * Converts the saved selections into registration params and hands them to the host activity,
     * which must be a MemberSignUpActivity. Index 0 gives Mr and gender M, index 1 gives Mrs, and
     * anything else gives Miss; every index other than 0 gives gender F.
     */
    void proceedToSignUpVerification() {
        String salutationText = salutation == 0 ? "Mr" : salutation == 1 ? "Mrs" : "Miss";
        String firstName = etFirstName.getText().toString().trim();
        String surname = etSurname.getText().toString().trim();
        String gender = salutation == 0 ? "M" : "F";
        // A birthday always gets a year: without one, month 3 and day 7 become 1900-03-07, and
        // with year 1990 they become 1990-03-07.
        String dob = dobYear > 0 ? dobYear + "" : "1900";
        dob = dob + "-" + getFormattedDob("-");
        String countryCode = mMiraRegMasterResult.result.country.get(countryOfResidence).code;
        String mobile = etMobile.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        // The optional yes/no answers map index 1 to Y and 0 to N, and stay null when never
        // chosen. The income range sends the id of the chosen master entry, not its name.
        String otherStatus = isInTST == 1 ? "Y" : isInTST == 0 ? "N" : null;
        String driversLicence = isDriver == 1 ? "Y" : isDriver == 0 ? "N" : null;
        String income_range = null;
        if (incomeRange >= 0) {
            income_range = mMiraRegMasterResult.result.income_range.get(incomeRange).id;
        }
        String password = etPWD.getText().toString();

        ApiResultClass.MiraRegMemberParams mMiraRegMemberParams = new ApiResultClass.MiraRegMemberParams();
        mMiraRegMemberParams.salutation(salutationText)
                .firstName(firstName)
                .lastName(surname)
                .gender(gender)
                .birth(dob)
                .countryCode(countryCode)
                .mobile(mobile)
                .email(email)
                .income_range(income_range)
                .password(password)
                .promo(promoChecked)
                .otherStatus(otherStatus,driversLicence)
                .lang(Language.getLanguage(getContext()))
                .key(Preferences.getAuthKey(getContext()))
                .build();

        Bundle extras = new Bundle();
        // The params travel as a Serializable under this key, which the verification step must use
        // to read them back.
        extras.putSerializable("MiraRegMemberParams", mMiraRegMemberParams);

        ((MemberSignUpActivity)getActivity()).startVerificationFragment(extras);

    }

    void showInvalidEmailAlert() {
        Utility.showAlert(getContext(), null, Language.getString("login_email_invalid_msg", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showInvalidPWDFormatAlert() {
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_pwd_format_incorrect_msg", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showInvalidMobileAlert() {
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_invalid_mobile", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showInvalidFirstNameAlert() {
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_invalid_first_name", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showInvalidFamilyNameAlert() {
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_invalid_family_name", getContext()), Language.getString("confirm", getContext()), null, null, null, true);

    }

    void showMissingFieldsAlert() {
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_missing_fields", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showTnCNotChecked() {
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_agree_tnc", getContext()), Language.getString("confirm",getContext()), null, null, null, true);
    }

    void showPasswordMismatch() {
        Utility.showAlert(getContext(), null, Language.getString("alert_signup_pwd_mismatch", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
    }

    /**
     * Dispatches taps by view id. The tick boxes flip their flag and icon directly, while the
     * other fields open a list or picker dialog.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_signup_salute: {
                showSelection(strSalutation, salutationSelectedListener);
                break;
            }

            case R.id.tv_country: {
                showSelection(strCountry, countrySelectedListener);
                break;
            }

            case R.id.tv_dob_month: {
                showMonthSelectionDialog();
                break;
            }

            case R.id.tv_dob_year: {
                showYearSelectionDialog();
                break;
            }

            case R.id.tv_income_range: {
                showSelection(strIncomeRange, incomeSelectedListener);
                break;
            }

            case R.id.tv_driver: {
                showSelection(strYesNo, isDriverSelectedListener);
                break;
            }

            case R.id.tv_tst: {
                showSelection(strYesNo, isInTSTSelectedListener);
                break;
            }

            case R.id.iv_tnc_checkbox: {
                tncChecked = !tncChecked;
                ivTnC.setImageResource(tncChecked ? R.drawable.icn_tick : 0);
                break;
            }

            case R.id.iv_promotion_checkbox: {
                promoChecked = !promoChecked;
                ivPromotion.setImageResource(promoChecked ? R.drawable.icn_tick : 0);
                break;
            }
        }
    }

    /**
     * Each selection listener stores the tapped position as the field's index, shows the matching
     * label and closes the shared dialog. The position is valid for the array because the list was
     * built from that same array.
     */
    AdapterView.OnItemClickListener salutationSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            salutation = i;
            tvSalutation.setText(strSalutation[salutation]);
            alertDialog.dismiss();
        }
    };

    AdapterView.OnItemClickListener incomeSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            incomeRange = i;
            tvIncomeRange.setText(strIncomeRange[incomeRange]);
            alertDialog.dismiss();
        }
    };

    AdapterView.OnItemClickListener countrySelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            countryOfResidence = i;
            tvCountry.setText(strCountry[countryOfResidence]);
            alertDialog.dismiss();
        }
    };

    AdapterView.OnItemClickListener isDriverSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            isDriver = i;
            tvDriver.setText(strYesNo[isDriver]);
            alertDialog.dismiss();
        }
    };

    AdapterView.OnItemClickListener isInTSTSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            isInTST = i;
            tvTST.setText(strYesNo[isInTST]);
            alertDialog.dismiss();
        }
    };

    /**
     * Only a fully valid form reaches the network; the rest of the chain continues from the
     * duplicate-email callback.
     */
    View.OnClickListener submitButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(validateInput()) {
                checkIsDuplicateEmail();
            }
        }
    };

    /**
     * Cancels any earlier intro request before starting a new one. The callback stores the text,
     * or clears it on a null result, and then always calls getRegMaster, so the master fetch
     * starts only after the intro has returned.
     */
    void getSignUpIntro() {
        if (mGetIntroTask != null) {
            mGetIntroTask.cancel(true);
        }

        introReady = false;
        (mGetIntroTask = new ConnectionManager.GetIntroTask(new ApiResultClass.GetSignUpIntroParams(getContext())) {
            @Override
            public void onPostExecute(ApiResultClass.GetIntroResult getIntroResult) {
                super.onPostExecute(getIntroResult);

                if (getIntroResult != null) {
                    strIntro = getIntroResult.text;
                    tvTopDesc1.setText(strIntro);

                } else {
                    strIntro = null;
                    tvTopDesc1.setText(null);
                }

                getRegMaster();
            }
        }).setProgressBar(pb);

        mGetIntroTask.execute();
    }

    /**
     * Loads the country and income lists. A result is kept and shown only when it succeeds and the
     * fragment still has a context; on failure nothing changes, so the form stays hidden.
     */
    void getRegMaster() {
        if (mGetMemberRegMasterTask != null) {
            mGetMemberRegMasterTask.cancel(true);
        }

        (mGetMemberRegMasterTask = new ConnectionManager.GetMemberRegMasterTask(new ApiResultClass.MiraGetRegMasterParams(Language.getLanguage(getContext()),Preferences.getAuthKey(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.MiraRegMasterResult miraRegMasterResult) {
                super.onPostExecute(miraRegMasterResult);
                if (miraRegMasterResult != null && getContext() != null && miraRegMasterResult.success) {
                    mMiraRegMasterResult = miraRegMasterResult;
                    setupContent();
                }
            }
        }).setProgressBar(pb);

        mGetMemberRegMasterTask.execute();
    }

    /**
     * Requests a verification code for the trimmed email. It sends the first name as typed and the
     * trimmed surname, joined by a space. The callback calls proceedToSignUpVerification whatever
     * the result, including a null one.
     */
    void getSignUpVerification() {

        if (mGetSignUpVerificationTask != null) {
            mGetSignUpVerificationTask.cancel(true);
        }

        String contactMethod = etEmail.getText().toString().trim();
        (mGetSignUpVerificationTask = new ConnectionManager.GetSignUpVerificationTask(new ApiResultClass.GetSignUpVerificationCodeParams(false, Preferences.getUDID(getContext()),contactMethod,etFirstName.getText().toString() + " " + etSurname.getText().toString().trim())) {
            @Override
            public void onPostExecute(ApiResultClass.SignUpVerificationResult verificationResult) {
                super.onPostExecute(verificationResult);

                proceedToSignUpVerification();
            }
        }).setProgressBar(pb);

        mGetSignUpVerificationTask.execute();
    }

    /**
     * Selection indexes into the display arrays, -1 until chosen. validateInput treats a negative
     * salutation or country as missing.
     */
    int salutation = -1;
    int incomeRange = -1;
    int countryOfResidence = -1;
    int isDriver = -1;
    int isInTST = -1;
    boolean tncChecked = false;
    boolean promoChecked = false;

    /**
     * Returns month and day as two-digit numbers joined by the splitter; for example, 3 and 7 with
     * "-" give 03-07. If either part is unset, it returns the localized placeholder instead.
     */
    String getFormattedDob(String splitter) {
        if (dobMonth > 0 && dobDay > 0) {
            return String.format("%02d",dobMonth) + splitter + String.format("%02d",dobDay);
        } else {
            return Language.getString("placeholder_dob", getContext());
        }
    }

    /**
     * Cancels the intro, registration master, email and verification requests so their callbacks
     * do not update a destroyed view. The flag is reset so a rebuilt view can submit again.
     */
    @Override
    public void onDestroyView() {

        if (mGetIntroTask != null) {
            mGetIntroTask.cancel(true);
        }

        if (mGetMemberRegMasterTask != null) {
            mGetMemberRegMasterTask.cancel(true);
        }

        if (mGetSignUpVerificationTask != null) {
            mGetSignUpVerificationTask.cancel(true);
        }

        if (mCheckIsDuplicateEmailTask != null) {
            mCheckIsDuplicateEmailTask.cancel(true);
        }

        isValidatingEmail = false;

        super.onDestroyView();
    }

    /**
     * A link span drawn in the accent colour with no underline, which opens the membership terms
     * page in the in-app browser when tapped.
     */
    private class CustomURLSpan extends URLSpan {
        public CustomURLSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.accent));

        }

        @Override
        public void onClick(View view) {

            try {
                Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
                intent.putExtra("url", Configure.getTnCMemberShip(Language.getLanguage(getContext())));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

}
