/*
 * A screen where a user types a four-digit signup verification code, one digit per box, and the
 * code is checked with the server. When the last box receives a single digit, or the keyboard's
 * send action fires, the four boxes are joined and checked. If the code is correct and the
 * arguments held no registration params, the host activity finishes with RESULT_OK. Otherwise the
 * member is registered, then logged in, and the email and password are returned to the activity. A
 * resend link requests a new code, and three boolean guards each block a second request of their
 * kind while one is running.
 */
package com.dradavex.miraplace.fragment.member;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.APIResponseObserver;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.utils.Utility;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SignUpVerificationFragment extends BaseControlToolbarFragment {

    public static final String TAG = "SignUpVerificationFragment";

    /**
     * Arguments are set in both branches, an empty Bundle when none is passed, so getArguments()
     * is non-null for fragments built here.
     */
    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment f = new SignUpVerificationFragment();
        if (bundle != null) {
            f.setArguments(bundle);
        } else {
            bundle = new Bundle();
            f.setArguments(bundle);
        }
        return f;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_signup_verification;
    }

    /**
     * The four single-digit boxes are read left to right to form the code. pb is passed to every
     * network task as its progress indicator.
     */
    EditText etNum1;
    EditText etNum2;
    EditText etNum3;
    EditText etNum4;
    ProgressBar pb;

    @Override
    protected void connectViews(View v) {
        etNum1 = (EditText) v.findViewById(R.id.et_veri_num1);
        etNum2 = (EditText) v.findViewById(R.id.et_veri_num2);
        etNum3 = (EditText) v.findViewById(R.id.et_veri_num3);
        etNum4 = (EditText) v.findViewById(R.id.et_veri_num4);
        pb = (ProgressBar) v.findViewById(R.id.pb);
        // The boxes start empty, so the first digit typed in each box triggers that box's
        // single-character path in its watcher.
        etNum1.setText("");
        etNum2.setText("");
        etNum3.setText("");
        etNum4.setText("");
        etNum4.setText("");
        tvVerificationMsg = (TextView) v.findViewById(R.id.tv_verification_msg);
        tvInputLabel = (TextView) v.findViewById(R.id.tv_verification_input_label);
        tvResend = (TextView) v.findViewById(R.id.tv_verification_resend);
        // Tapping the resend text requests a new code. Taps made while a request is running are
        // ignored by the isGetCodeAgain guard.
        tvResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSignUpVerificationAgain();
            }
        });
    }

    TextView tvVerificationMsg;
    TextView tvInputLabel;
    TextView tvResend;

    @Override
    protected void setTextLang() {
        tvVerificationMsg.setText(Language.getString("verification_msg", getContext()));
        tvInputLabel.setText(Language.getString("verification_input_code", getContext()));
        tvResend.setText(Language.getString("verification_resend", getContext()));
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("verification", getContext());
    }

    /**
     * The watchers below use the views found in connectViews, so those fields must already be set
     * when this runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // When registration params are present they supply the email and name later on. Only
            // when they are absent are the plain "name" and "email" arguments read.
            mMiraRegMemberParams = (ApiResultClass.MiraRegMemberParams) getArguments().getSerializable("MiraRegMemberParams");
            if (mMiraRegMemberParams == null) {
                strName = getArguments().getString("name");
                strEmail = getArguments().getString("email");
            }
        }

        // The first three watchers share one pattern: a non-empty box moves focus to the next box,
        // and a second typed character replaces the first.
        etNum1.addTextChangedListener(new TextWatcher() {
            String old = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captured before each edit so afterTextChanged can strip the previous digit and
                // keep only the new one.
                old = etNum1.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Utility.Log("Text", "" + s);
                if (s.length() >= 1) {
                    if (s.length() >= 2) {
                        // Example: the box held "3" and the user types "7", giving "37".
                        // replaceFirst("3", "") leaves "7". setText runs this watcher again with
                        // length 1, which only moves focus. If the edit empties the box, nothing
                        // happens and focus stays.
                        String c = s.toString().replaceFirst(old, "");
                        etNum1.setText(c);
                    }
                    etNum2.requestFocus();
                }
            }
        });
        etNum2.addTextChangedListener(new TextWatcher() {
            String old = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                old = etNum2.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Utility.Log("Text", "" + s);
                if (s.length() >= 1) {
                    if (s.length() >= 2) {
                        String c = s.toString().replaceFirst(old, "");
                        etNum2.setText(c);
                    }
                    etNum3.requestFocus();
                }
            }
        });
        etNum3.addTextChangedListener(new TextWatcher() {
            String old = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                old = etNum3.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Utility.Log("Text", "" + s);
                if (s.length() >= 1) {
                    if (s.length() >= 2) {
                        String c = s.toString().replaceFirst(old, "");
                        etNum3.setText(c);
                    }
                    etNum4.requestFocus();
                }
            }
        });
        // The last box submits instead of moving focus, and unlike the others it does not log its
        // text.
        etNum4.addTextChangedListener(new TextWatcher() {
            String old = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                old = etNum4.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 1) {
                    if (s.length() >= 2) {
                        // Example: "5" becomes "58" and is trimmed to "8". The nested
                        // afterTextChanged call then sees length 1 and submits. Submission
                        // therefore happens once, from the inner call, not from this branch.
                        String c = s.toString().replaceFirst(old, "");
                        etNum4.setText(c);
                    } else {
                        isCodeValid();
                    }
                }
            }
        });
        // Lets the keyboard's send key submit whatever the boxes hold, even if some are empty.
        // Returning true marks the action as handled.
        etNum4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEND) {
                    isCodeValid();
                    return true;
                }
                return false;
            }
        });
        // Focuses the first box and asks for the soft keyboard so typing can start at once.
        etNum1.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Joins the boxes in order. Empty boxes add nothing, so the code can be shorter than four
     * characters.
     */
    void isCodeValid() {
        String inputCode = etNum1.getText().toString() + etNum2.getText().toString() + etNum3.getText().toString() + etNum4.getText().toString();
        checkSignUpVerification(inputCode);
    }

    void hideSoftKeyboard() {
        try {
            // Any failure here, for example no focused view and so no window token, is swallowed
            // so teardown goes on.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }


    /**
     * Filled from arguments only when mMiraRegMemberParams is null. Exactly one source is used for
     * the email and name in later requests.
     */
    String strName;
    String strEmail;
    ApiResultClass.MiraRegMemberParams mMiraRegMemberParams;

    @Override
    public void onDestroyView() {
        hideSoftKeyboard();
        // The guards are reset so a recreated view can start requests again. Running tasks are
        // cancelled here so their callbacks do not run without a view.
        if (mRegisterMemberTask != null) {
            mRegisterMemberTask.cancel(true);
        }
        if (mCheckSignUpVerificationCodeTask != null) {
            mCheckSignUpVerificationCodeTask.cancel(true);
        }
        if (mGetSignUpVerificationTask != null) {
            mGetSignUpVerificationTask.cancel(true);
        }
        isProcessingSignUp = false;
        isVerifyingCode = false;
        isGetCodeAgain = false;
        super.onDestroyView();
    }

    /**
     * The guard is set before the task starts and cleared in onPostExecute, so only one
     * registration runs at a time.
     */
    ConnectionManager.RegisterMemberTask mRegisterMemberTask;
    boolean isProcessingSignUp = false;

    void signUp() {
        // Registration is only possible when full params were passed in; otherwise this returns at
        // once.
        if (mMiraRegMemberParams == null || isProcessingSignUp) {
            return;
        }
        isProcessingSignUp = true;
        if (mRegisterMemberTask != null) {
            mRegisterMemberTask.cancel(true);
        }
        mRegisterMemberTask = new ConnectionManager.RegisterMemberTask(mMiraRegMemberParams) {
            @Override
            public void onPostExecute(ApiResultClass.MiraMemberResult result) {
                super.onPostExecute(result);
                isProcessingSignUp = false;
                // A null result clears the guard but shows nothing. A failed result shows the
                // server's message in an alert.
                if (result != null && result.success) {
                    //跳到登入流程
                    signIn(result, mMiraRegMemberParams.getEmail(), mMiraRegMemberParams.getPassword());
                } else if (result != null) {
                    Utility.showAlert(getContext(), null, result.msg, Language.getString("confirm", getContext()), null, null, null, true);
                }
            }
        };
        mRegisterMemberTask.setProgressBar(pb);
        mRegisterMemberTask.execute();
    }

    @SuppressLint("CheckResult")
    void signIn(ApiResultClass.MiraMemberResult result, String account, String pass) {
        APIManager.INSTANCE.loginLBMSThenGravitas(getContext(), account, pass)
                .subscribe(new APIResponseObserver<Boolean>(this, pb, true, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean success) {
                        if (success) {
                            ApiResultClass.MiraMemberData data = ApiDataManager.getMemberInfo().result.data;
                            Utility.showAlert(
                                    getContext(),
                                    null,
                                    result.msg,
                                    Language.getString("confirm", getContext()),
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The activity result carries the registered email and
                                            // password, and is set only when this alert's button
                                            // is pressed.
                                            Intent intent = new Intent();
                                            intent.putExtra("email", mMiraRegMemberParams.getEmail());
                                            intent.putExtra("password", mMiraRegMemberParams.getPassword());
                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                            getActivity().finish();
                                        }
                                    },
                                    null,
                                    false
                            );
                        }
                        return Unit.INSTANCE;
                    }
                }) {
                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                    }
                });
    }


    /**
     * Guards the resend request in the same way the other two flags guard theirs, and is cleared
     * when the request finishes or the view is destroyed.
     */
    boolean isGetCodeAgain = false;
    ConnectionManager.GetSignUpVerificationTask mGetSignUpVerificationTask;

    void getSignUpVerificationAgain() {
        if (isGetCodeAgain) {
            return;
        }
        isGetCodeAgain = true;
        if (mGetSignUpVerificationTask != null) {
            mGetSignUpVerificationTask.cancel(true);
        }
        // The first constructor argument is true exactly when no registration params exist, which
        // matches the source chosen for the email and name.
        String email = mMiraRegMemberParams == null ? strEmail : mMiraRegMemberParams.getEmail();
        mGetSignUpVerificationTask = new ConnectionManager.GetSignUpVerificationTask(
                new ApiResultClass.GetSignUpVerificationCodeParams(
                        mMiraRegMemberParams == null,
                        Preferences.getUDID(getContext()),
                        email,
                        mMiraRegMemberParams == null ? strName : mMiraRegMemberParams.getParamName()
                )
        ) {
            @Override
            public void onPostExecute(ApiResultClass.SignUpVerificationResult result) {
                super.onPostExecute(result);
                // The result is not inspected; the same resend message is shown whatever the
                // server returned.
                isGetCodeAgain = false;
                Utility.showAlert(
                        getContext(),
                        null,
                        Language.getString("verification_resend_success_msg", getContext()),
                        Language.getString("confirm", getContext()),
                        null,
                        null,
                        null,
                        true
                );
            }
        };
        mGetSignUpVerificationTask.setProgressBar(pb);
        mGetSignUpVerificationTask.execute();
    }

    boolean isVerifyingCode = false;
    ConnectionManager.CheckSignUpVerificationCodeTask mCheckSignUpVerificationCodeTask;

    /**
     * Called with the joined code. A second call while a check is running is dropped, so a digit
     * typed mid-request does not send a second check.
     */
    void checkSignUpVerification(String code) {
        if (isVerifyingCode) {
            return;
        }
        isVerifyingCode = true;
        if (mCheckSignUpVerificationCodeTask != null) {
            mCheckSignUpVerificationCodeTask.cancel(true);
        }
        String email = mMiraRegMemberParams == null ? strEmail : mMiraRegMemberParams.getEmail();
        String udid = Preferences.getUDID(getContext());
        String name = mMiraRegMemberParams == null ? strName : mMiraRegMemberParams.getParamName();
        // True when registration params are present, the opposite of the flag passed to the resend
        // request.
        boolean isTestMemberParams = !(mMiraRegMemberParams == null);
        ApiResultClass.CheckSignUpVerificationParams checkSignUpVerificationParams = new ApiResultClass.CheckSignUpVerificationParams(udid, email, code, name, isTestMemberParams);

        mCheckSignUpVerificationCodeTask = new ConnectionManager.CheckSignUpVerificationCodeTask(checkSignUpVerificationParams) {
            @Override
            public void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // The guard is cleared before branching, so a wrong code leaves the boxes ready
                // for another try.
                isVerifyingCode = false;
                if (success) {
                    // Without registration params a correct code finishes the activity at once.
                    // With them, it starts registration, which leads on to login.
                    if (mMiraRegMemberParams == null) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        signUp();
                    }
                } else {
                    Utility.showAlert(getContext(), null, Language.getString("verification_code_incorrect", getContext()), Language.getString("confirm", getContext()), null, null, null, true);
                }
            }
        };
        mCheckSignUpVerificationCodeTask.setProgressBar(pb);
        mCheckSignUpVerificationCodeTask.execute();
    }
}
