/*
 * Screen for recovering a forgotten password from an email and a month/day of birth. Once the
 * activity is created it clears both inputs, sets up the toolbar submit button and loads an intro
 * text asynchronously into the description. The birth date is chosen in a dialog with two pickers,
 * where the day range follows the chosen month, and the choice is kept in dobMonth and dobDay.
 * Submitting validates the input and runs the forget-password task; on success it logs in with the
 * returned password and asks the hosting ForgetPasswordActivity to open the change-password
 * screen. isProcessingForgetPWD blocks overlapping submissions until the request or the login
 * finishes.
 */
package com.dradavex.miraplace.fragment.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.ForgetPasswordActivity;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.APIResponseObserver;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.utils.Utility;

import java.util.Calendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ForgetPasswordFragment extends BaseControlToolbarFragment {

    /**
     * One progress bar shared by the intro task, the forget-password task and the login observer.
     */
    ProgressBar pb;

    //Main Components
    TextView tvDesc;
    //DoB
    TextView tvLabelDoB;
    TextView tvDoB;
    //Email
    TextView tvLabelEmail;
    EditText etEmail;
    AlertDialog mAlertDialog;


    /**
     * -1 means no month has been confirmed yet; after the dialog confirms, it holds 1 to 12.
     */
    int dobMonth = -1;
    /**
     * -1 means no day has been confirmed yet; after the dialog confirms, it holds 1 to the month's
     * day count.
     */
    int dobDay = -1;

    /**
     * Null until getIntro's result arrives; setTextLang shows whatever is here at that moment.
     */
    String strIntro;

    ConnectionManager.ForgetPasswordTask mForgetPasswordTask;
    ConnectionManager.GetIntroTask mGetIntroTask;

    /**
     * Scratch calendar used only to look up how many days a month has.
     */
    Calendar cal2016;   //check the day number of each month

    /**
     * True from submit until the request fails or the login reports a result or an error; extra
     * taps in that window are ignored.
     */
    boolean isProcessingForgetPWD;

    /**
     * A null args is replaced by an empty Bundle, so getArguments on this fragment is not null.
     */
    public static BaseControlToolbarFragment newInstance(Bundle args) {
        BaseControlToolbarFragment fragment = new ForgetPasswordFragment();
        if (args != null) {
            fragment.setArguments(args);
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    @Override
    protected int leftButtonRes() {
        return R.drawable.btn_close;
    }
    @Override
    protected void connectViews(View v) {
        pb = v.findViewById(R.id.pb);
        tvDesc = v.findViewById(R.id.tv_forget_pwd_desc);
        tvLabelDoB = v.findViewById(R.id.tv_label_forget_pwd_dob);
        tvLabelEmail = v.findViewById(R.id.tv_label_forget_pwd_email);
        tvDoB = v.findViewById(R.id.tv_forget_pwd_dob);
        etEmail = v.findViewById(R.id.et_forget_pwd_email);
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_forget_pwd;
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_forget_pwd", getContext());
    }


    @Override
    protected void setTextLang() {
        tvLabelEmail.setText(Language.getString("forget_pwd_email", getContext()));
        tvLabelDoB.setText(Language.getString("forget_pwd_dob", getContext()));
        tvDesc.setText(strIntro);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //This value for DOB day select control depending on the selected date and month
        cal2016 = Calendar.getInstance();
        // 2016 is a leap year, so February reports 29 days and a birthday of 29 February can be
        // picked.
        cal2016.set(Calendar.YEAR, 2016);
        // Day 1 keeps later month changes from rolling over: with day 31, setting April would
        // normalise to May 1 and report May's 31 days.
        cal2016.set(Calendar.DAY_OF_MONTH, 1);

        etEmail.setText("");
        tvDoB.setText("");

        // Submit is the toolbar's right button; submitButtonClickedListener validates and then
        // sends the request.
        updateToolbarRightText(true, Language.getString("submit", getContext()), R.color.accent, submitButtonClickedListener);

        tvDoB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard opened by etEmail is closed before the picker dialog appears.
                Utility.hideSoftKeyboard(getActivity());
                showMonthSelectionDialog();
            }
        });
        getIntro();
    }

    void getIntro() {
        // Any earlier intro request is cancelled, so only the latest one writes the description.
        if (null != mGetIntroTask) {
            mGetIntroTask.cancel(true);
        }

        mGetIntroTask = new ConnectionManager.GetIntroTask(new ApiResultClass.GetForgetPWDIntroParams(getContext())) {
            @Override
            public void onPostExecute(ApiResultClass.GetIntroResult result) {
                super.onPostExecute(result);
                // A null result leaves the description as it was.
                if (null != result) {
                    ForgetPasswordFragment.this.strIntro = result.text;
                    ForgetPasswordFragment.this.tvDesc.setText(ForgetPasswordFragment.this.strIntro);
                }
            }
        };
        mGetIntroTask.setProgressBar(pb);

        mGetIntroTask.execute();
    }

    void showMonthSelectionDialog() {
        // Closes any picker dialog still open, because the confirm handler reads its pickers
        // through mAlertDialog.
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }

        View pickerDialog = LayoutInflater.from(getContext()).inflate(R.layout.dialog_dob_month_picker, null);
        final NumberPicker picker = (NumberPicker) pickerDialog.findViewById(R.id.picker_month);
        final NumberPicker pickerDay = (NumberPicker) pickerDialog.findViewById(R.id.picker_day);
        TextView tvLabelMonth = (TextView) pickerDialog.findViewById(R.id.tv_picker_month);
        TextView tvLabelDay = (TextView) pickerDialog.findViewById(R.id.tv_picker_day);

        tvLabelMonth.setText(Language.getString("pickerview_month", getContext()));
        tvLabelDay.setText(Language.getString("pickerview_day", getContext()));
        picker.setMaxValue(12);
        picker.setMinValue(1);
        // With no confirmed month, the picker starts at its minimum, January.
        if (dobMonth > 0) {
            picker.setValue(dobMonth);
        }
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        //When month is choosen, then I know how many days in that month
        picker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Example: newVal 2 sets MONTH to 1 (February), which gives 29 days, so
                        // the day picker's maximum becomes 29 and a current day of 31 is pulled
                        // down to 29.
                        cal2016.set(Calendar.MONTH, newVal - 1);
                        int month = cal2016.getActualMaximum(Calendar.DAY_OF_MONTH);
                        ((NumberPicker) picker.getTag()).setMaxValue(month);
                    }
                }
        );

        // The day picker is kept as the month picker's tag so the change listener can reach it.
        picker.setTag(pickerDay);
        pickerDay.setMinValue(1);
        // With no month yet, up to 31 days are allowed, although the month picker shows January.
        if (dobMonth <= 0) {
            pickerDay.setMaxValue(31);
        } else {
            // Restores the day range for the saved month, for example dobMonth 4 gives 30 days.
            cal2016.set(Calendar.MONTH, dobMonth - 1);
            pickerDay.setMaxValue(cal2016.getActualMaximum(Calendar.DAY_OF_MONTH));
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

        //confirm stores the picked month and day
        mAlertDialog = new AlertDialog.Builder(getContext())
                .setView(pickerDialog)
                .setPositiveButton(Language.getString("confirm", getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Reads the confirmed values back by id from the dialog, which hosts the
                        // inflated pickers.
                        NumberPicker picker = (NumberPicker) mAlertDialog.findViewById(R.id.picker_month);
                        dobMonth = picker.getValue();

                        NumberPicker pickerDay = (NumberPicker) mAlertDialog.findViewById(R.id.picker_day);
                        dobDay = pickerDay.getValue();

                        tvDoB.setText(getDisplayFormattedDob("/"));
                        mAlertDialog.dismiss();
                    }
                }).setNegativeButton(Language.getString("cancel", getContext()), null).setCancelable(true).create();

        mAlertDialog.show();
    }

    /**
     * Text for the screen, month first: month 3, day 7 gives "03/07" with "/"; if either part is
     * unset the localized placeholder is used.
     */
    String getDisplayFormattedDob(String divider) {
        if (dobMonth > 0 && dobDay > 0) {
            return String.format("%02d", dobMonth) + divider + String.format("%02d", dobDay);
        } else {
            return Language.getString("placeholder_dob", getContext());
        }
    }

    /**
     * Text sent in the request, day first: month 3, day 7 gives "07/03"; this is the reverse of
     * the display order.
     */
    String getFormattedDob(String divider) {
        if (dobMonth > 0 && dobDay > 0) {
            return String.format("%02d", dobDay) + divider + String.format("%02d", dobMonth);
        } else {
            return Language.getString("placeholder_dob", getContext());
        }
    }



    /**
     * Checks run in order (empty email, missing date, bad email pattern), and only the first
     * failure shows an alert.
     */
    boolean validateInput() {
        if (etEmail.getText().length() == 0) {
            showMissingEmailAlert();
            return false;
        }
        if (dobMonth <= 0 || dobDay <= 0) {
            showMissingDOBAlert();
            return false;
        }

        if (!Utility.validateEmailAddressPattern(etEmail.getText().toString())) {
            showEmailFormatErrorAlert();
            return false;
        }

        return true;
    }

    void showMissingEmailAlert() {
        Utility.showAlert(getContext(), null, Language.getString("forget_pwd_missing_email_msg", getContext()),
                Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showMissingDOBAlert() {
        Utility.showAlert(getContext(), null, Language.getString("forget_pwd_missing_dob_msg", getContext()),
                Language.getString("confirm", getContext()), null, null, null, true);
    }

    void showEmailFormatErrorAlert() {
        Utility.showAlert(getContext(), null, Language.getString("forget_pwd_invalid_email_msg", getContext()),
                Language.getString("confirm", getContext()), null, null, null, true);
    }

    /**
     * Set when the fragment is constructed, so it already exists when onActivityCreated passes it
     * to the toolbar.
     */
    View.OnClickListener submitButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateInput()) {
                doForgetPassword();
            }
        }
    };

    void doForgetPassword() {
        // A submit made while a request or login is in flight is dropped.
        if (isProcessingForgetPWD) {
            return;
        }
        isProcessingForgetPWD = true;
        // Cancels any earlier task so that only this request's result is handled.
        if (null != mForgetPasswordTask) {
            mForgetPasswordTask.cancel(true);
        }
        mForgetPasswordTask = new ConnectionManager.ForgetPasswordTask(new ApiResultClass.MiraForgetPWDParams(getContext(), etEmail.getText().toString(),
        getFormattedDob("/"))) {
            @Override
            public void onPostExecute(ApiResultClass.MiraMemberResult result) {
                super.onPostExecute(result);
                // On success the flag stays set through the login, which logs in with the trimmed
                // email and the password from the server.
                if (null != result && result.success) {
                    doMemberLogin(etEmail.getText().toString().trim(), result.result.data.password);
                } else {
                    // On failure submit is enabled again; an alert appears only when the server
                    // sent a non-empty message, otherwise nothing is shown.
                    isProcessingForgetPWD = false;
                    if (null != result && null != result.msg && result.msg.length() > 0) {
                        Utility.showAlert(ForgetPasswordFragment.this.getContext(), null, result.msg,
                                Language.getString("confirm", ForgetPasswordFragment.this.getContext()), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, true);
                    }
                }
            }
        };
        mForgetPasswordTask.setProgressBar(pb);

        mForgetPasswordTask.execute();
    }

    void doMemberLogin(final String email, final String pwd) {
        // Keeps submit blocked while the login runs.
        isProcessingForgetPWD = true;
        APIManager.INSTANCE.loginLBMSThenGravitas(getContext(), email, pwd)
        .subscribe(new APIResponseObserver<Boolean>(this, pb, true, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean result) {
                // The flag is cleared for both true and false results, and onError clears it as
                // well.
                isProcessingForgetPWD = false;
                // Only a successful login moves on; false leaves the user on this screen.
                if (result) {
                    Bundle bundle = new Bundle();
                    bundle.putString("password", pwd);
                    // The force-change flag is set before the change-password screen is opened,
                    // and that screen receives the server password under "password".
                    Preferences.setForceChangePWD(getContext(), true);//for changing pwd after forget pwd success
                    ((ForgetPasswordActivity) getActivity()).startChangePasswordFragment(bundle);
                }
                return Unit.INSTANCE;
            }
        }) {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                isProcessingForgetPWD = false;
            }
        });
    }


    @Override
    public void onDestroyView() {
        Utility.hideSoftKeyboard(getActivity());
        if (null != mForgetPasswordTask) {
            mForgetPasswordTask.cancel(true);
        }
        if (null != mGetIntroTask) {
            mGetIntroTask.cancel(true);
        }
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
        isProcessingForgetPWD = false;
        super.onDestroyView();
    }

}
