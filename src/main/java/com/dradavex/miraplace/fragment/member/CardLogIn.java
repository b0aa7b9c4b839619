/*
 * Shows a login face for a card inside a parent MemberCardFragment, which performs the actual
 * login and password recovery. onActivityCreated connects the views and sets the language strings
 * only after the view exists, because $ looks ids up through getView(). The back image consumes
 * touches only where its background bitmap is fully opaque, letting other touches pass to views
 * beneath.
 */
package com.dradavex.miraplace.fragment.member;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;

public class CardLogIn extends Fragment {
    EditText etEmail;
    EditText etPwd;
    TextView tvForgetPwd;
    TextView tvLogin;
    RelativeLayout rlContent;
    ImageView ivBack;

    protected void connectViews() {

        etEmail = $(R.id.et_card_login_email);
        etPwd = $(R.id.et_card_login_pwd);
        tvForgetPwd = $(R.id.tv_forget_pwd);
        tvLogin = $(R.id.tv_login2);
        rlContent = $(R.id.rl_card_content);
        ivBack = $(R.id.iv_card_back);
        // Delegates to the parent, so this fragment has to be hosted as a child of a
        // MemberCardFragment.
        tvForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MemberCardFragment) getParentFragment()).forgetPassword();
            }
        });
        ivBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ACTION_DOWN is always consumed so that the matching ACTION_UP is delivered here;
                // the UP then decides by pixel alpha.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    return true;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Consume the touch only where the background image is opaque
                    Bitmap bit = ((BitmapDrawable) ivBack
                            .getBackground()).getBitmap();
                    // Touch coordinates are clamped into the bitmap: values past the right or
                    // bottom edge map to the last column or row and negatives to 0, e.g. x 300 on
                    // a 200-wide bitmap reads column 199.
                    int touchColor = bit
                            .getPixel(Math.max(0, (int) event.getX() >= bit.getWidth() ? bit.getWidth() - 1 : (int) event.getX()),
                                    Math.max(0, (int) event.getY() >= bit.getHeight() ? bit.getHeight() - 1 : (int) event.getY()));
                    int transparentColor = (Color.alpha(touchColor));
                    // Any alpha below 255 returns false so the touch reaches views underneath;
                    // only fully opaque pixels keep it.
                    if (transparentColor != 255) {
                        return false;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are trimmed before being passed to the parent's memberLogin.
                String email = etEmail.getText().toString().trim();
                String passWord = etPwd.getText().toString().trim();
                MemberCardFragment parent = (MemberCardFragment) getParentFragment();
                parent.memberLogin(email, passWord);
            }
        });
    }

    protected void setTextLang() {
        etEmail.setHint(Language.getString("login_email", getContext()));
        etPwd.setHint(Language.getString("login_pwd", getContext()));
        tvLogin.setText(Language.getString("log_in", getContext()));
        tvForgetPwd.setText(Language.getString("login_forget_pwd", getContext()));

    }

    /**
     * Generic lookup in the inflated root with an unchecked cast to T; works only once
     * onCreateView has returned a view.
     */
    public <T> T $(int viewId) {
        return (T) getView().findViewById(viewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is inflated, so getView returns null for the lookups in
        // connectViews.
        if (container == null) {
            return null;
        }
        return inflater.inflate(setLayoutId(), container, false);
    }

    protected int setLayoutId() {
        return R.layout.layout_card_face_login;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        connectViews();
        setTextLang();
    }
}
