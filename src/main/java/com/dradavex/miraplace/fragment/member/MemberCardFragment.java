/*
 * Shows the member's card as a two-faced view that flips in 3D, along with member offers, gift
 * rewards, a promotion banner and a smart-parking banner. The front face (flCardFace1) holds a
 * sign-up prompt, a pending-account notice or the active card with name and points. The back face
 * (flCardFace2) holds either a login form or a QR code of the member ID. Each onResume runs
 * updateContentAfterLogin, whose requests rebuild the faces, banner and lists when their responses
 * arrive. Member data is shared with the rest of the app through ApiDataManager, and
 * isDoingFlipAnimation lets only one flip run at a time.
 */
package com.dradavex.miraplace.fragment.member;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.ForgetPasswordActivity;
import com.dradavex.miraplace.activity.MemberExpiryPopUpActivity;
import com.dradavex.miraplace.activity.MemberSignUpActivity;
import com.dradavex.miraplace.adapter.MemberGiftListRecyclerViewAdapter;
import com.dradavex.miraplace.adapter.MemberOfferRecyclerViewAdapter;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.APIResponseObserver;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseActivity;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.member.addpoint.SelectShopFragment;
import com.dradavex.miraplace.fragment.member.smartparking.SmartParkingMainFragment;
import com.dradavex.miraplace.fragment.member.smartparking.entrance.MemberMainSmartParkingAdapter;
import com.dradavex.miraplace.model.ParkingReservation;
import com.dradavex.miraplace.utils.Utility;
import com.rd.PageIndicatorView;
import com.rollbar.android.Rollbar;

import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MemberCardFragment extends BaseAutoLogoutTabFragment {

    static final String TAG = "MemberCardFragment";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to pick
     * the registration or forgotten-password branch.
     */
    public static final int REG_requestCode = 1001;
    public static final int FORGET_PWD_RequestCode = 1010;

    LinearLayout llMember;

    FrameLayout flCardContainer;
    FrameLayout flCardFace1;
    FrameLayout flCardFace2;
    FrameLayout flBannerContainer;

    RelativeLayout rlCardFace1Content;
    RelativeLayout rlCardFace2Content;
    RelativeLayout rlBannerContent;
    ProgressBar pb, pbGift, pbCoupon;
    ScrollView svMain;
    LinearLayout llSignupLoginButton1;
    LinearLayout llSignupLoginButton2;
    RelativeLayout ivAddPoint;
    TextView tvAddPoint;
    TextView tvGiftRedemption, tvCashCoupon, tvCardPointToDisplay, tvGiftRedemptionMore, tvSmartParkingtitle, tvCashCouponMore;
    RecyclerView mRecyclerViewCoupon, mRecyclerViewGift;

    private PageIndicatorView pivSmartParking;
    private ViewPager vpSmartParking;
    LinearLayout llParkingPrivileges;
    private MemberMainSmartParkingAdapter smartParkingAdapter;

    ConnectionManager.GetMemberProfileTask mGetMemberProfileTask;
    /**
     * Set to true when a flip starts and cleared when the outgoing face's animator ends or is
     * cancelled; any flip asked for in between is dropped.
     */
    boolean isDoingFlipAnimation;
    /**
     * Caches the server's pending-account message, so rebuilding the pending face reuses it
     * instead of asking again.
     */
    String pendingMsg;

    Handler mHandler;

    /**
     * Last scroll state reported by the coupon list; the auto-scroll timer only nudges the list
     * while this is SCROLL_STATE_IDLE, so it does not fight a user's drag.
     */
    int couponScrollState;
    Timer couponTimer;
    /**
     * Reserved-gift count shown as the toolbar badge; setupGiftReservedCount shows this stored
     * value until the new count arrives.
     */
    int giftReservedCount = 0;

    ConnectionManager.GetGiftCouponListTask getCouponTask, getGiftTask;
    ConnectionManager.GetWalletReservedGiftListTask mGetWalletReservedGiftListTask;
    ApiResultClass.MiraGiftCouponListResult couponResult, giftResult;
    MemberOfferRecyclerViewAdapter couponAdapter;
    MemberGiftListRecyclerViewAdapter giftAdapter;

    /**
     * QR bitmap of the member ID, built once in setupQRCodeView and reused on later rebuilds of
     * the back face instead of encoding again.
     */
    Bitmap bmpQrCode;

    /**
     * Width and height in pixels requested from the QR encoder, also used as the row stride when
     * copying pixels into the bitmap.
     */
    public static final int QRCODE_WIDTH = 500;

    public static final float QRCODE_RIGHT_CORNER = 0.762f;

    /**
     * 卡的尺寸
     * 266/451
     * 1.696
     */
    public static final int CardHeight = (int) ((Configure.SCREEN_WIDTH - 32 * Configure.SCREEN_DENSITY) * 0.589f);
    /**
     * These sizes are static finals, so they are computed once when the class is first loaded,
     * from whatever Configure holds then. Example: a 1080 px wide screen at density 3 gives card
     * width 1080 - 96 = 984, CardHeight 984 * 0.589 = 579, and BannerHeight 984 * 0.31 = 305.
     */
    public static final int BannerHeight = (int) ((Configure.SCREEN_WIDTH - 32 * Configure.SCREEN_DENSITY) * 0.31f);
    /**
     * Card width is the screen width less 32 dp, and every card face and banner content view is
     * added at this width.
     */
    public static final int CardWidth = (int) (Configure.SCREEN_WIDTH - 32 * Configure.SCREEN_DENSITY);
    /**
     * Width of a full progress bar in the points banner, the screen width less 64 dp; 888 px in
     * the example above.
     */
    public static final int ProgressWidth = (int) (Configure.SCREEN_WIDTH - 64 * Configure.SCREEN_DENSITY);

    /**
     * Pixel colours written by encodeAsBitmap for set and unset QR modules.
     */
    public static int white = Color.WHITE, black = Color.BLACK;

    /**
     * Always attaches a Bundle, an empty one when null is passed, so a fragment built here never
     * has null arguments.
     */
    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment fragment = new MemberCardFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_member", getContext());
    }

    @Override
    protected int leftButtonRes() {
        return 0;
    }

    /**
     * Uses the label views bound in connectViews, so it must run after them.
     */
    @Override
    protected void setTextLang() {
        tvCashCoupon.setText(Language.getString("member_offers", getContext()));
        tvCashCouponMore.setText(Language.getString("see_all", getContext()));
        tvGiftRedemption.setText(Language.getString("member_gift_rewards", getContext()));
        tvGiftRedemptionMore.setText(Language.getString("see_all", getContext()));
        tvAddPoint.setText(Language.getString("upload_receipt", getContext()));
        tvSmartParkingtitle.setText(Language.getString("notification_channel_e_parking", getContext()));
    }

    /**
     * Binds the views and fixes the card container at CardHeight. It also hides the back face, so
     * the front face shows first.
     */
    @Override
    protected void connectViews(View v) {
        pb = (ProgressBar) v.findViewById(R.id.pb);
        llParkingPrivileges = v.findViewById(R.id.ll_parking_privileges);
        tvSmartParkingtitle = (TextView) v.findViewById(R.id.tv_smartParking_title);
        pbGift = (ProgressBar) v.findViewById(R.id.pb_gift);
        pbCoupon = (ProgressBar) v.findViewById(R.id.pb_coupon);
        svMain = (ScrollView) v.findViewById(R.id.sv_member_card);
        llMember = (LinearLayout) v.findViewById(R.id.ll_member);

        flCardContainer = (FrameLayout) v.findViewById(R.id.fl_member_card_container);
        flCardFace1 = (FrameLayout) v.findViewById(R.id.fl_member_card_container_1);
        flCardFace2 = (FrameLayout) v.findViewById(R.id.fl_member_card_container_2);
        flBannerContainer = (FrameLayout) v.findViewById(R.id.fl_banner_container);
        flCardContainer.getLayoutParams().height = CardHeight;

        rlCardFace1Content = (RelativeLayout) v.findViewById(R.id.rl_member_card_content_1);
        rlCardFace2Content = (RelativeLayout) v.findViewById(R.id.rl_member_card_content_2);
        rlBannerContent = (RelativeLayout) v.findViewById(R.id.rl_banner_content);
        flCardFace2.setVisibility(View.INVISIBLE);

        flSmartParkingContainer = v.findViewById(R.id.fl_member_smart_parking_banner_container);
        vpSmartParking = v.findViewById(R.id.vp_member_smart_parking);
        pivSmartParking = v.findViewById(R.id.piv_member_smart_parking);

        tvGiftRedemption = (TextView) v.findViewById(R.id.tv_label_member_card_gift_redemption);
        tvGiftRedemptionMore = (TextView) v.findViewById(R.id.tv_label_member_card_gift_redemption_more);
        tvCashCoupon = (TextView) v.findViewById(R.id.tv_label_member_card_coupon);
        tvCashCouponMore = (TextView) v.findViewById(R.id.tv_label_member_card_coupon_more);
        mRecyclerViewCoupon = v.findViewById(R.id.recyclerview_coupon);
        mRecyclerViewGift = v.findViewById(R.id.recyclerview_gift);
        ivAddPoint = v.findViewById(R.id.iv_add_point);
        tvAddPoint = v.findViewById(R.id.tv_add_point_upload);

        // Both the section label and its "see all" link open the same list; the offers labels
        // below work the same way.
        tvGiftRedemption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(GiftListFragment.newInstance(null));
            }
        });

        tvGiftRedemptionMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(GiftListFragment.newInstance(null));
            }
        });

        tvCashCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(CouponListFragment.newInstance(null));
            }
        });

        tvCashCouponMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(CouponListFragment.newInstance(null));
            }
        });

        ivAddPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(new SelectShopFragment());
            }
        });
        // Logs an analytics click event, labelled as having no reservation, before opening the
        // smart-parking screen.
        llParkingPrivileges.setOnClickListener(v1 -> {
            Flurry.logClickEvent("e-PARKING my account banner", "No reservation");
            pushFragment(new SmartParkingMainFragment());

        });
    }

    /**
     * A large camera distance (8000 px scaled by density, e.g. 24000 at density 3) keeps the
     * rotationY flip from looking strongly distorted as the face turns toward the viewer.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final float scale = getContext().getResources().getDisplayMetrics().density;
        flCardFace1.setCameraDistance(8000 * scale);
        flCardFace2.setCameraDistance(8000 * scale);
        mHandler = new Handler();
    }

    /**
     * Draws the parking banner from the current reservation first, then listens for
     * "parking_reservation_updated" broadcasts to redraw it. onDestroyView unregisters the
     * receiver.
     */
    @Override
    protected void duringCreateView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.duringCreateView(view, savedInstanceState);
        refreshSmartParkingBanner(MiraApplication.getParkingReservation());
        MyLocalBroadcastManager.getInstance(getContext()).registerReceiver(parkingReservationUpdateReceiver, new IntentFilter("parking_reservation_updated"));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_member;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Preferences.getLoggedIn(getContext())) {
            getCRSUserInfo();
        }
    }

    /**
     * Cancels every outstanding request before the views it updates go away. Nulling the adapters
     * makes setupCouponList and setupGiftList build new ones for the next view. Screen brightness
     * is restored in case the QR face was showing.
     */
    @Override
    public void onDestroyView() {

        if (getCouponTask != null) {
            getCouponTask.cancel(true);
        }
        if (getGiftTask != null) {
            getGiftTask.cancel(true);
        }
        if (mGetWalletReservedGiftListTask != null) {
            mGetWalletReservedGiftListTask.cancel(true);
        }
        if (mGetMemberProfileTask != null) {
            mGetMemberProfileTask.cancel(true);
        }
        couponAdapter = null;
        giftAdapter = null;
        smartParkingAdapter = null;

        MyLocalBroadcastManager.getInstance(getContext()).unregisterReceiver(parkingReservationUpdateReceiver);
        resumeBrightness();
        super.onDestroyView();
    }

    /**
     * The coupon auto-scroll timer only runs while the fragment is resumed.
     */
    @Override
    public void onPause() {
        stopCouponTimer();
        super.onPause();
    }

    /**
     * stopCouponTimer runs first because startCouponTimer does nothing while a timer exists; this
     * leaves exactly one fresh timer. If the back face is still showing for a member with an ID,
     * the QR code is on screen, so brightness is raised again.
     */
    @Override
    public void onResume() {
        super.onResume();
        stopCouponTimer();
        startCouponTimer();
        updateContentAfterLogin();
        if (flCardFace2.getVisibility() == View.VISIBLE) {
            if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().success && ApiDataManager.getMemberInfo().result.data.memberID != null) {
                tryToIncreaseBrightness();
            }
        }
    }

    /**
     * A finished registration returns the email and password as extras, which are used to log in
     * straight away. A finished password reset reloads the profile, logs in again with the stored
     * member details, and turns the card back to its front face.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REG_requestCode && resultCode == Activity.RESULT_OK) {
            String email = data.getStringExtra("email");
            String pwd = data.getStringExtra("password");
            doMemberLogin(email, pwd);
        } else if (requestCode == FORGET_PWD_RequestCode && resultCode == Activity.RESULT_OK) {
            getMemberProfile();
            if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result != null) {
                ApiResultClass.MiraMemberData memberData = ApiDataManager.getMemberInfo().result.data;
                updateGravitasLogin(memberData.memberno, memberData.mobile, memberData.salutation, memberData.lastname);
            }
            // The flip animators leave rotation and alpha changed, so both faces are reset by hand
            // to show the front face.
            flCardFace1.setRotationY(0);
            flCardFace2.setRotationY(0);
            flCardFace1.setVisibility(View.VISIBLE);
            flCardFace1.setAlpha(1);
            flCardFace2.setVisibility(View.INVISIBLE);
            flCardFace2.setAlpha(0);
            Utility.hideSoftKeyboard(getActivity());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the login form on the back face. The login button and the keyboard's Go action both
     * read the trimmed fields and go through memberLogin's checks.
     */
    void setupLoginView() {
        // clear Container
        rlCardFace2Content.removeAllViews();

        // set card background
        rlCardFace2Content.setBackgroundResource(R.drawable.login_card02);

        // inflate and add view
        View cardView = LayoutInflater.from(getContext()).inflate(R.layout.layout_membercard_login, null);
        rlCardFace2Content.addView(cardView, new RelativeLayout.LayoutParams(CardWidth, CardHeight));

        llSignupLoginButton2 = (LinearLayout) cardView.findViewById(R.id.ll_signup_login2);
        llSignupLoginButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are looked up through the container at click time, so the listener reads
                // what is currently typed.
                String email = ((EditText) rlCardFace2Content.findViewById(R.id.et_card_login_email)).getText().toString().trim();
                String pwd = ((EditText) rlCardFace2Content.findViewById(R.id.et_card_login_pwd)).getText().toString().trim();

                memberLogin(email, pwd);
            }
        });

        ((EditText) cardView.findViewById(R.id.et_card_login_pwd)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action is consumed; returning false for others leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    String email = ((EditText) rlCardFace2Content.findViewById(R.id.et_card_login_email)).getText().toString().trim();
                    String pwd = ((EditText) rlCardFace2Content.findViewById(R.id.et_card_login_pwd)).getText().toString().trim();

                    memberLogin(email, pwd);
                    return true;
                }
                return false;
            }
        });

        // setup text
        ((EditText) cardView.findViewById(R.id.et_card_login_email)).setHint(Language.getString("login_email", getContext()));
        ((EditText) cardView.findViewById(R.id.et_card_login_pwd)).setHint(Language.getString("login_pwd", getContext()));
        ((TextView) cardView.findViewById(R.id.tv_login2)).setText(Language.getString("log_in", getContext()));
        ((TextView) cardView.findViewById(R.id.tv_forget_pwd)).setText(Language.getString("login_forget_pwd", getContext()));
        ((TextView) cardView.findViewById(R.id.tv_forget_pwd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPassword();
            }
        });

        // setup back button
        ImageView ivBackButton = (ImageView) cardView.findViewById(R.id.iv_card_login_back_button);
        // Goes through cardTouchListener, so only touches on opaque pixels of the back-arrow image
        // flip the card to the front.
        ivBackButton.setOnTouchListener(cardTouchListener);
    }

    /**
     * Builds the front face for a pending account from ApiDataManager's member info, which must
     * already be set. The card shows "lastname firstname", the pending message, and the card
     * number when present.
     */
    void setupPendingView() {
        // clear Container
        rlCardFace1Content.removeAllViews();

        // set card background
        rlCardFace1Content.setBackgroundResource(R.drawable.card_active_green);

        // inflate and add view
        View cardView = LayoutInflater.from(getContext()).inflate(R.layout.layout_card_face_pending, null);
        rlCardFace1Content.addView(cardView, new RelativeLayout.LayoutParams(CardWidth, CardHeight));

        // qr code
        ImageView ivQrCode = (ImageView) cardView.findViewById(R.id.iv_card_pending_qr_code);
        // For this image the touch listener skips its pixel test and always flips to the back
        // face.
        ivQrCode.setOnTouchListener(cardTouchListener);

        // set name
        ((TextView) cardView.findViewById(R.id.tv_card_member_name)).setText(ApiDataManager.getMemberInfo().result.data.lastname + " " + ApiDataManager.getMemberInfo().result.data.firstname);
        // get pending msg
        if (pendingMsg != null) {
            ((TextView) cardView.findViewById(R.id.tv_card_pending_msg)).setText(pendingMsg);
        } else {
            // Fetched in the background; the text is filled in when the reply arrives.
            getAccPendingMsg((TextView) cardView.findViewById(R.id.tv_card_pending_msg));
        }

        // English text gets the smaller font_size_10 dimension, given in pixels.
        if ("en".equalsIgnoreCase(Language.getLanguage(getContext()))) {
            ((TextView) cardView.findViewById(R.id.tv_card_pending_msg)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_10));
        }

        // INVISIBLE rather than GONE keeps the card layout the same when there is no card number.
        if (ApiDataManager.getMemberInfo().result.data.memberno != null && ApiDataManager.getMemberInfo().result.data.memberno.length() > 0) {
            ((TextView) cardView.findViewById(R.id.tv_label_no)).setText(Language.getString("card_no", getContext()));
            ((TextView) cardView.findViewById(R.id.tv_card_member_no)).setText(ApiDataManager.getMemberInfo().result.data.memberno);
        } else {
            ((TextView) cardView.findViewById(R.id.tv_label_no)).setVisibility(View.INVISIBLE);
            ((TextView) cardView.findViewById(R.id.tv_card_member_no)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requests the message using the device UDID and current language. A null reply leaves the
     * text unchanged, and the message is only cached when a TextView was given.
     */
    void getAccPendingMsg(final TextView tvMsg) {
        ConnectionManager.GravitasGetAccPendingMsgTask accPendingMsgTask = new ConnectionManager.GravitasGetAccPendingMsgTask(new ApiResultClass.GravitasPendingAccountMsgParams(Preferences.getUDID(getContext()), Language.getLanguage(getContext()))) {
            @Override
            public void onPostExecute(String msg) {
                if (msg != null) {
                    if (tvMsg != null) {
                        tvMsg.setText(msg);
                        pendingMsg = msg;
                    }
                }
            }
        };
        accPendingMsgTask.execute();
    }

    /**
     * Builds the front face shown to logged-out users. The content is padded by fractions of the
     * card size: for a 984 x 579 card that is 49 px left and 220 px top.
     */
    void setupSignUpView() {
        int cardWidth = CardWidth;
        int cardHeight = CardHeight;
        // The cast binds to the density before the multiply, so density 2.75 gives 2 * 45 = 90 px.
        int paddingBottom = (int) Configure.SCREEN_DENSITY * 45;

        // clear Container
        rlCardFace1Content.removeAllViews();

        // set card background
        rlCardFace1Content.setBackgroundResource(R.drawable.login_card01);

        // inflate and add view
        View cardView = LayoutInflater.from(getContext()).inflate(R.layout.layout_card_face_signup, null);
        rlCardFace1Content.addView(cardView, new RelativeLayout.LayoutParams(cardWidth, cardHeight));

        RelativeLayout rlContent = (RelativeLayout) cardView.findViewById(R.id.rl_card_content);
        rlContent.setPadding((int) (cardWidth * 0.05f), (int) (cardHeight * 0.38f), 0, paddingBottom);

        llSignupLoginButton1 = (LinearLayout) cardView.findViewById(R.id.ll_signup_login1);
        // Log in does not open a new screen; it flips the card to the login form on the back face.
        llSignupLoginButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipToBack();
            }
        });

        // setup images
        ImageView ivSignupButton = (ImageView) cardView.findViewById(R.id.iv_signup_button);
        // "en" and "tc" have their own sign-up artwork, and any other language falls back to the
        // sc image.
        if ("en".equalsIgnoreCase(Language.getLanguage(getContext()))) {
            ivSignupButton.setImageResource(R.drawable.login_card01_sign_eng);
        } else if ("tc".equalsIgnoreCase(Language.getLanguage(getContext()))) {
            ivSignupButton.setImageResource(R.drawable.login_card01_sign_tc);
        } else {
            ivSignupButton.setImageResource(R.drawable.login_card01_sign_sc);
        }

        // setup text
        ((TextView) cardView.findViewById(R.id.tv_card_signup_msg1)).setText(Language.getString("member_exclusive", getContext()));
        ((TextView) cardView.findViewById(R.id.tv_card_signup_msg2)).setText(Language.getString("member_free_500_points", getContext()));
        ((TextView) cardView.findViewById(R.id.tv_login1)).setText(Language.getString("log_in", getContext()));

        // setup button event
        ivSignupButton.setOnTouchListener(cardTouchListener);
    }

    /**
     * Rebuilds the promotion banner. An image banner is used when there is no member or the
     * member's progress bar is off; otherwise a VIP spending-progress banner is built. The banner
     * is then put back into llMember at a place chosen by the membership text's banner position.
     */
    void setupPromoBannerView(ApiResultClass.MiraMemberData memberData) {
        // The container is detached first so it can be re-added at a new index; addView throws if
        // the child still has a parent.
        llMember.removeView(flBannerContainer);
        rlBannerContent.removeAllViews();

        if (memberData == null || !memberData.isShowProgressBar()) {
            int bannerHeight = BannerHeight;
            flBannerContainer.getLayoutParams().height = bannerHeight;
            // A resource id of 0 clears the content background.
            rlBannerContent.setBackgroundResource(0);
            View bannerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_member_banner, null);
            rlBannerContent.addView(bannerView, new RelativeLayout.LayoutParams(CardWidth, bannerHeight));

            ImageView ivBanner = (ImageView) bannerView.findViewById(R.id.iv_banner);
            // The image is loaded with Glide and made clickable only when a banner URL is present;
            // otherwise the banner stays blank and inert.
            if (MiraApplication.getMembershipText() != null && MiraApplication.getMembershipText().getBannerImageURL() != null) {
                Glide.with(getContext()).load(MiraApplication.getMembershipText().getBannerImageURL()).into(ivBanner);
                ivBanner.setOnClickListener(onDiscoverListener);
            }

        } else {
            // height
            int bannerHeight = BannerHeight;
            flBannerContainer.getLayoutParams().height = bannerHeight;

            // background
            rlBannerContent.setBackgroundResource(R.drawable.exclusive_banner_bg);

            // view
            View bannerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_member_banner_points, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CardWidth, bannerHeight);

            rlBannerContent.addView(bannerView, params);

            ((TextView) bannerView.findViewById(R.id.tv_discover)).setText(Language.getString("btn_discover", getContext()));
            (bannerView.findViewById(R.id.ll_bg)).setOnClickListener(onDiscoverListener);

            TextView tvHeader = (TextView) bannerView.findViewById(R.id.tv_banner_p1);
            TextView tvContent = (TextView) bannerView.findViewById(R.id.tv_banner_point);
            View vProgress = (View) bannerView.findViewById(R.id.v_progress);
            LinearLayout llBg = (LinearLayout) bannerView.findViewById(R.id.v_progress_bg);

            // Defaults to a full bar, which is kept when nothing remains to spend or an upgrade is
            // pending.
            double progressValue = 1;

            if (memberData.isVIP()) {
                tvHeader.setText(Language.getString("to_maintain_vip", getContext()));
                // Arguments are passed in a different order for English than for other languages,
                // so each localized format string must take them in that order.
                if (memberData.justSpendMore > 0) {
                    if (MiraApplication.currentLanguage.equalsIgnoreCase("en")) {
                        tvContent.setText(String.format(Language.getString("to_maintain_vip_spending", getContext()), memberData.justSpendMore, memberData.tierUpgradeDate));
                    } else {
                        tvContent.setText(String.format(Language.getString("to_maintain_vip_spending", getContext()), memberData.tierUpgradeDate, memberData.justSpendMore));
                    }
                    // Fraction of the requirement already spent. Example: vipRequire 10000 and
                    // justSpendMore 2500 give (10000 - 2500) / 10000 = 0.75.
                    progressValue = (memberData.vipRequire - memberData.justSpendMore) / (double) memberData.vipRequire;
                } else {
                    tvContent.setText(String.format(Language.getString("vip_valid_till", getContext()), memberData.tierUpgradeDate));
                }
            } else if (!memberData.isPendingVIP()) {
                tvHeader.setText(Language.getString("to_become_vip", getContext()));
                tvContent.setText(String.format(Language.getString("to_become_vip_spending", getContext()), memberData.justSpendMore));
                progressValue = (memberData.vipRequire - memberData.justSpendMore) / (double) memberData.vipRequire;
            } else {
                tvHeader.setText(Language.getString("to_become_vip", getContext()));
                tvContent.setText(Language.getString("vip_upgrade_inprogress", getContext()));
            }

            // A full bar copies the background track's layout width. A partial bar scales
            // ProgressWidth, e.g. 888 * 0.75 = 666 px.
            int progressWidth = progressValue == 1 ? llBg.getLayoutParams().width : ProgressWidth;
            vProgress.getLayoutParams().width = (int) (progressWidth * progressValue);
        }
        // With no membership text or banner position, or with a value not listed below, the banner
        // stays detached and is not shown.
        if (MiraApplication.getMembershipText() == null) return;
        final String bannerPosition = MiraApplication.getMembershipText().getBannerPosition();
        if (bannerPosition == null) return;
        // The indexes count llMember's other children, since the banner was removed above, so they
        // depend on the order of children in the layout.
        switch (bannerPosition) {
            case "belowMemberCard":
                llMember.addView(flBannerContainer, 2);
                break;
            case "belowParkingCard":
                llMember.addView(flBannerContainer, 3);
                break;
            case "bottom":
                llMember.addView(flBannerContainer, 5);
                break;
            default:
                break;
        }

    }

    /**
     * Builds the back face with the member's QR code, coloured pine for VIP and green otherwise.
     * Sizes are fractions of the card height: for 579 px the top margin is 165, the bottom margin
     * 34 and the QR image 353 px square.
     */
    void setupQRCodeView(Boolean isVip) {
        int cardHeight = CardHeight;
        int marginBottom = (int) (cardHeight * 0.06f);
        int marginTop = (int) (cardHeight * 0.286f);

        // update card height
        flCardContainer.getLayoutParams().height = cardHeight;

        // clear Container
        rlCardFace2Content.removeAllViews();

        // set card background
        rlCardFace2Content.setBackgroundResource(isVip ? R.drawable.card_active_pine : R.drawable.card_active_green);

        // inflate and add view
        View cardView = LayoutInflater.from(getContext()).inflate(R.layout.layout_card_face_qrcode, null);
        rlCardFace2Content.addView(cardView, new RelativeLayout.LayoutParams(CardWidth, cardHeight));

        cardView.findViewById(R.id.iv_card_face_qrcode_back_btn).setOnTouchListener(cardTouchListener);

        // set margin
        RelativeLayout rlQRCodeContainer = (RelativeLayout) cardView.findViewById(R.id.rl_qrcode_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlQRCodeContainer.getLayoutParams();
        layoutParams.setMargins(0, marginTop, 0, marginBottom);

        // change back ico color
        ((ImageView) cardView.findViewById(R.id.iv_logo_back)).setImageResource(isVip ? R.drawable.card_name_back_pine : R.drawable.card_name_back_green);

        // paint qr icon
        int qrCodeWidth = (int) (cardHeight * 0.61);
        ImageView ivQRCode = (ImageView) cardView.findViewById(R.id.iv_qrcode);
        ivQRCode.getLayoutParams().width = qrCodeWidth;
        ivQRCode.getLayoutParams().height = qrCodeWidth;

        // When the cached bitmap is absent it is encoded from the member ID. Any exception, for
        // example missing member info, leaves the image unset.
        if (bmpQrCode != null) {
            ivQRCode.setImageBitmap(bmpQrCode);
        } else {
            try {
                bmpQrCode = encodeAsBitmap(ApiDataManager.getMemberInfo().result.data.memberID);
                ivQRCode.setImageBitmap(bmpQrCode);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the active front face in VIP pine or regular green, with name, card number and
     * points. Tapping the points opens the points history, and tapping the expiry link opens the
     * expiry pop-up.
     */
    void setupActiveCardView(final Boolean isVIP, final ApiResultClass.MiraMemberData memberDataP) {
        int cardWidth = CardWidth;
        int cardHeight = CardHeight;

        // update card height
        flCardContainer.getLayoutParams().height = cardHeight;

        // clear Container
        rlCardFace1Content.removeAllViews();

        // set card background
        rlCardFace1Content.setBackgroundResource(isVIP ? R.drawable.card_active_pine : R.drawable.card_active_green);

        // inflate and add view
        View cardView = LayoutInflater.from(getContext()).inflate(R.layout.layout_card_face_active, null);
        rlCardFace1Content.addView(cardView, new RelativeLayout.LayoutParams(cardWidth, cardHeight));

        // qr code
        cardView.findViewById(R.id.iv_card_active_qr_icon).setOnTouchListener(cardTouchListener);

        // change logo color
        ((ImageView) cardView.findViewById(R.id.iv_logo)).setImageResource(isVIP ? R.drawable.card_logo_pine : R.drawable.card_logo_green);
        ((ImageView) cardView.findViewById(R.id.iv_name)).setImageResource(isVIP ? R.drawable.card_name_pine : R.drawable.card_name_green);

        // set name
        ((TextView) cardView.findViewById(R.id.tv_card_member_name)).setText(memberDataP.lastname + " " + memberDataP.firstname);
        if (memberDataP.memberno != null && memberDataP.memberno.length() > 0) {
            ((TextView) cardView.findViewById(R.id.tv_label_no)).setText(Language.getString("card_no", getContext()));
            ((TextView) cardView.findViewById(R.id.tv_card_member_no)).setText(memberDataP.memberno);
        } else {
            ((TextView) cardView.findViewById(R.id.tv_label_no)).setVisibility(View.INVISIBLE);
            ((TextView) cardView.findViewById(R.id.tv_card_member_no)).setVisibility(View.INVISIBLE);
        }

        // set point
        ((TextView) cardView.findViewById(R.id.tv_label_my_point)).setText(Language.getString("my_points", getContext()));
        // Kept as a field so getGiftReservedList can later overwrite the points shown with the
        // wallet total.
        tvCardPointToDisplay = ((TextView) cardView.findViewById(R.id.tv_my_point));
        tvCardPointToDisplay.setText(String.valueOf(memberDataP.getPoints()));
        (cardView.findViewById(R.id.tv_my_point)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(BonusPointHistoryFragment.newInstance(null));
            }
        });

        // The underline spans the whole label. If anything in this block throws, the expiry link
        // is simply left unset.
        try {
            SpannableString content = new SpannableString(Language.getString("member_expiry_date_button", getContext()));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            ((TextView) cardView.findViewById(R.id.tv_card_expiry_date)).setText(content);
            (cardView.findViewById(R.id.tv_card_expiry_date)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), MemberExpiryPopUpActivity.class);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Shared by the image buttons on both faces. It claims ACTION_DOWN so it will receive
     * ACTION_UP, then acts on the release. Except for the pending QR image, it maps the touch into
     * the image's own bitmap pixels and only acts on a fully opaque pixel, so transparent corners
     * of a shaped button do not react.
     */
    View.OnTouchListener cardTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float eventX = event.getX();
                float eventY = event.getY();

                if (v.getId() == R.id.iv_card_pending_qr_code) {
                    flipToBack();
                } else {

                    // The inverse of the image matrix turns view coordinates into bitmap
                    // coordinates. Example: an image drawn at 2x scale maps a touch at (10, 10) to
                    // pixel (5, 5).
                    float[] eventXY = new float[]{eventX, eventY};
                    Matrix invertMatrix = new Matrix();
                    ((ImageView) v).getImageMatrix().invert(invertMatrix);

                    invertMatrix.mapPoints(eventXY);
                    Integer x = Integer.valueOf((int) eventXY[0]);
                    Integer y = Integer.valueOf((int) eventXY[1]);

                    Drawable imgDrawable = ((ImageView) v).getDrawable();
                    if (imgDrawable == null) {
                        return false;
                    }
                    Bitmap bitmap = ((BitmapDrawable) imgDrawable).getBitmap();

                    // Limit x, y range within bitmap
                    int imgHeight = imgDrawable.getIntrinsicHeight();
                    int imgWidth = imgDrawable.getIntrinsicWidth();
                    // Clamps into the bitmap so getPixel cannot go out of range. Example: width
                    // 200 turns x 205 into 199 and x -3 into 0.
                    if (x > bitmap.getWidth() - 1) {
                        x = bitmap.getWidth() - 1;
                    }
                    if (x < 0) {
                        x = 0;
                    }
                    if (y > bitmap.getHeight() - 1) {
                        y = bitmap.getHeight() - 1;
                    }
                    if (y < 0) {
                        y = 0;
                    }
                    int touchedRGB = bitmap.getPixel(x, y);

                    int touchedColor = touchedRGB;
                    int touchedRGBA = Color.alpha(touchedColor);
                    // Only alpha 255 counts, so even alpha 254 is treated as a miss. The QR face's
                    // back button skips this test.
                    if (touchedRGBA == 255 || v.getId() == R.id.iv_card_face_qrcode_back_btn) {
                        // The sign-up image opens registration, the two back buttons flip to the
                        // front, and any other image (the active card's QR icon) flips to the
                        // back.
                        if(v.getId() == R.id.iv_signup_button){
                            startActivityForResult(new Intent(getContext(), MemberSignUpActivity.class), REG_requestCode);
                        }else if (v.getId() == R.id.iv_card_face_qrcode_back_btn || v.getId() == R.id.iv_card_login_back_button) {
                            flipFromBack();
                        } else {
                            flipToBack();
                        }
                    } else {
                        return false;
                    }
                }

                return true;
            }
            return false;
        }
    };

    /**
     * Opens the benefits screen and passes whether the member is VIP. It passes false when there
     * is no member data or the VIP flag is null.
     */
    View.OnClickListener onDiscoverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            Boolean isVIP = ApiDataManager.getMemberData() == null ? false : ApiDataManager.getMemberData().isVIP();
            bundle.putBoolean("isVIP", isVIP != null ? isVIP : false);
            MemberBenefitFragment fragment = new MemberBenefitFragment();
            fragment.setArguments(bundle);
            pushFragment(fragment, true, true, null);
        }
    };

    /**
     * Shows the back face first so it is visible while it animates in; both animators start
     * together. Only the outgoing animator's listener clears the busy flag and sets the final
     * visibility, on either end or cancel. Brightness is raised only when a member with an ID
     * exists, since only then does the back face carry a QR code.
     */
    private void flipToBack() {
        if (isDoingFlipAnimation) {
            return;
        }
        isDoingFlipAnimation = true;

        flCardFace2.setVisibility(View.VISIBLE);
        AnimatorSet in = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_flip_left_in);
        in.setTarget(flCardFace2);
        in.start();

        AnimatorSet out = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_flip_left_out);
        out.setTarget(flCardFace1);
        out.start();
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isDoingFlipAnimation = false;

                flCardFace2.setVisibility(View.VISIBLE);
                flCardFace1.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                isDoingFlipAnimation = false;

                flCardFace2.setVisibility(View.VISIBLE);
                flCardFace1.setVisibility(View.INVISIBLE);
            }
        });

        // try to increase backlight
        if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().success && ApiDataManager.getMemberInfo().result.data.memberID != null) {
            tryToIncreaseBrightness();
        }

    }

    /**
     * The reverse flip. It hides the keyboard first, because the login form's fields may have
     * focus, and always restores brightness.
     */
    private void flipFromBack() {
        if (isDoingFlipAnimation) {
            return;
        }
        Utility.hideSoftKeyboard(getActivity());

        isDoingFlipAnimation = true;

        flCardFace1.setVisibility(View.VISIBLE);
        AnimatorSet in = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_flip_right_in);
        in.setTarget(flCardFace1);
        in.start();

        AnimatorSet out = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_flip_right_out);
        out.setTarget(flCardFace2);
        out.start();
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isDoingFlipAnimation = false;

                flCardFace1.setVisibility(View.VISIBLE);
                flCardFace2.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                isDoingFlipAnimation = false;

                flCardFace1.setVisibility(View.VISIBLE);
                flCardFace2.setVisibility(View.INVISIBLE);
            }
        });

        // reset backlight
        resumeBrightness();
    }

    /**
     * Checks for an empty email, then the email pattern, then an empty password. The first failure
     * is shown as an alert and stops the login.
     */
    void memberLogin(String email, String pwd) {
        if (email.length() == 0) {
            showLoginErrorMsg(Language.getString("login_email_missing_msg", getContext()));
            return;
        }
        if (!Utility.validateEmailAddressPattern(email)) {
            showLoginErrorMsg(Language.getString("login_email_invalid_msg", getContext()));
            return;
        }
        if (pwd.length() == 0) {
            showLoginErrorMsg(Language.getString("login_pwd_missing_msg", getContext()));
            return;
        }

        Utility.hideSoftKeyboard(getActivity());
        doMemberLogin(email, pwd);
    }

    public void forgetPassword() {
        startActivityForResult(new Intent(getActivity(), ForgetPasswordActivity.class), FORGET_PWD_RequestCode);
    }

    /**
     * Shows the message in an alert with one confirm button.
     */
    void showLoginErrorMsg(String msg) {
        Utility.showAlert(getContext(), null, msg, Language.getString("confirm", getContext()), null, null, null, true);
    }

    /**
     * Starts the wallet request, then sets up the toolbar reserve button and badge right away with
     * the previous count. The request's callback replaces the badge when it returns. Exceptions
     * from the toolbar updates are ignored.
     */
    void setupGiftReservedCount() {
        getGiftReservedList();
        try {
            updateToolbarRightButton(true, R.drawable.icon_reserve, new View.OnClickListener() {
                public void onClick(View v) {
                    pushFragment(ReservedGiftListFragment.newInstance(null));
                }
            });
            updateToolbarRightBadge(true, giftReservedCount);
        } catch (Exception z) {
        }

    }

    /**
     * When logged in, the card is built later in the profile request's callback; otherwise the
     * sign-up and login faces are built at once. In both cases the parking reservation is
     * refreshed, and offers, gifts and the reserved count are fetched whether or not the user is
     * logged in.
     */
    void updateContentAfterLogin() {
        if (Preferences.getLoggedIn(getContext())) {
            getMemberProfile();
            MiraApplication.instance.refreshParkingReservationRecord();

        } else {
            setupMemberProfile(null);
            MiraApplication.instance.refreshParkingReservationRecord();
        }
        getCouponList();
        getGiftList();
        setupGiftReservedCount();
    }

    // Brightness toggle while the QR code side is shown
    private void tryToIncreaseBrightness() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).toggleBrightness(true);
        }
    }

    /**
     * Called when flipping back to the front and when the view is destroyed, undoing
     * tryToIncreaseBrightness.
     */
    private void resumeBrightness() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).toggleBrightness(false);
        }
    }

    /**
     * Cancels any earlier profile request before starting a new one, with pb as its progress bar.
     * A successful reply is logged to Rollbar with the device UDID, stored in ApiDataManager, and
     * used to rebuild the card. Any other reply (null, unsuccessful or missing result) logs the
     * member out, clears the stored info and shows the logged-out faces.
     */
    public void getMemberProfile() {
        if (mGetMemberProfileTask != null) {
            mGetMemberProfileTask.cancel(true);
        }
        mGetMemberProfileTask = new ConnectionManager.GetMemberProfileTask(new ApiResultClass.MiraGetMemberProfileParams(getContext()), getContext()) {
            @Override
            public void onPostExecute(ApiResultClass.MiraMemberResult result) {
                super.onPostExecute(result);
                if (result != null && result.success && result.result != null) {
                    String uuid = Utility.getUDID(getContext());
                    String userInfoStr = new Gson().toJson(result);
                    Rollbar.instance().info("uuid: " + uuid + " GetMemberProfileTask response: " + userInfoStr);
                    ApiDataManager.setMemberInfo(result);
                    setupMemberProfile(result.result.data);
                } else {
                    doMemberLogout();
                    refreshSmartParkingBanner(MiraApplication.getParkingReservation());
                    ApiDataManager.setMemberInfo(null);
                    setupMemberProfile(null);
                }
            }
        };
        mGetMemberProfileTask.setProgressBar(pb);
        mGetMemberProfileTask.execute();
    }

    /**
     * Always returns both faces to front-face-up first, then fills them. No data gives
     * sign-up/login faces and hides add-point; data gives a pending or active front, the banner
     * and the QR back. The scroll view returns to the top.
     */
    private void setupMemberProfile(final ApiResultClass.MiraMemberData memberData) {
        flCardFace1.setRotationY(0);
        flCardFace2.setRotationY(0);
        flCardFace1.setVisibility(View.VISIBLE);
        flCardFace1.setAlpha(1);
        flCardFace2.setVisibility(View.INVISIBLE);
        flCardFace2.setAlpha(0);

        if (memberData == null) {
            setupSignUpView();
            setupLoginView();
            ivAddPoint.setVisibility(View.GONE);
            setupPromoBannerView(null);
        } else {
            ivAddPoint.setVisibility(View.VISIBLE);
            if (memberData.isStatusPending()) {
                setupPendingView();
            } else {
                setupActiveCardView(memberData.isVIP(), memberData);
            }
            setupPromoBannerView(memberData);
            setupQRCodeView(memberData.isVIP());
        }
        svMain.scrollTo(0, 0);
    }


    /**
     * Runs the login chain from APIManager with pb shown. The success callback reads
     * ApiDataManager's member info without a null check, so the chain must have stored it by then.
     * The callback shows the pending face if needed, then reloads all content and starts the SDK.
     */
    void doMemberLogin(final String email, String password) {

        APIManager.INSTANCE.loginLBMSThenGravitas(getContext(), email, password).subscribe(new APIResponseObserver(this, pb, true, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean res) {
                if (ApiDataManager.getMemberInfo().result.data.isStatusPending()) {
                    setupPendingView();
                }
                Utility.hideSoftKeyboard(getActivity());
                updateContentAfterLogin();
                MiraApplication.instance.startValbeVelSDK(getActivity());
                return Unit.INSTANCE;
            }
        }));
    }

    /**
     * Logs in again with the stored member details and reloads the profile on success. In the
     * password-reset path this starts a second profile request, which cancels the first if it is
     * still running.
     */
    void updateGravitasLogin(String memberNo, String mobile, String salutation, String lastName) {
        APIManager.INSTANCE.loginGravitas(getContext(), memberNo, mobile, salutation, lastName).subscribe(new APIResponseObserver(this, true, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean res) {
                getMemberProfile();
                return Unit.INSTANCE;
            }
        }));
    }

    /**
     * Requests the "EC" list. Only a reply with a full result, data and list replaces
     * couponResult; otherwise the previous list stays on screen.
     */
    void getCouponList() {
        if (getCouponTask != null) {
            getCouponTask.cancel(true);
        }
        getCouponTask = new ConnectionManager.GetGiftCouponListTask(new ApiResultClass.MiraGetGiftCouponListParams(getContext(), "EC")) {
            @Override
            public void onPostExecute(ApiResultClass.MiraGiftCouponListResult result) {
                super.onPostExecute(result);
                if (result != null && result.result != null && result.result.data != null && result.result.data.list != null) {
                    couponResult = result;
                    setupCouponList();
                }
            }
        };
        getCouponTask.setProgressBar(pbCoupon);
        getCouponTask.execute();
    }

    /**
     * An empty list returns early and leaves whatever was shown before. Each item gets its shop
     * names looked up by tenant code. The existing adapter is reused when there is one.
     */
    void setupCouponList() {
        if (couponResult == null) {
            return;
        } else if (couponResult.result.data.list.size() == 0) {
            return;
        }
        for (int i = 0; i < couponResult.result.data.list.size(); i++) {
            couponResult.result.data.list.get(i).namesObj = ApiDataManager.getShopNames(couponResult.result.data.list.get(i).tenant_code);
        }
        if (couponAdapter == null) {
            couponAdapter = new MemberOfferRecyclerViewAdapter(getContext(), couponResult.result.data.list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        ApiResultClass.MiraGiftCouponListResultDataListItem item = (ApiResultClass.MiraGiftCouponListResultDataListItem) v.getTag();
                        Bundle bundle = new Bundle();
                        bundle.putString("id", item.id);
                        bundle.putSerializable("coupon", item);
                        bundle.putString("type", "EC");
                        bundle.putString("image", item.thumburl);
                        bundle.putBoolean("isVIP", item.isVIP());
                        bundle.putString("normalTag", item.normalLabel);
                        bundle.putString("VIPTag", item.vipLabel);

                        pushFragment(GiftDetailFragment.newInstance(bundle), false, true, "GiftDetailFragment");
                    }
                }
            });
        } else {
            couponAdapter.setData(couponResult.result.data.list);
        }
        mRecyclerViewCoupon.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerViewCoupon.setAdapter(couponAdapter);
        couponAdapter.notifyDataSetChanged();

        // Records the scroll state that the auto-scroll timer checks.
        mRecyclerViewCoupon.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                couponScrollState = newState;

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Integer division makes the start a multiple of count near the middle of the int range.
        // Example: count 5 gives (2147483647 / 10) * 5 = 1073741820, which is a multiple of 5, so
        // it starts on the first item.
        int count = couponResult.result.data.list.size();
        int startPosition = (Integer.MAX_VALUE / (count * 2)) * count;
        mRecyclerViewCoupon.getLayoutManager().scrollToPosition(startPosition);

        // Restarts the timer so auto-scrolling runs on the new list.
        stopCouponTimer();
        startCouponTimer();
    }

    public void stopCouponTimer() {
        if (couponTimer != null) {
            couponTimer.cancel();
            couponTimer = null;
        }
    }

    /**
     * A Timer thread fires every 10 ms with no delay and posts a 1 px scroll to the UI thread,
     * about 100 px a second at best. Ticks are skipped while the activity is gone or the user is
     * scrolling.
     */
    public void startCouponTimer() {
        if (couponTimer == null) {
            couponTimer = new Timer();
            couponTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (couponScrollState == RecyclerView.SCROLL_STATE_IDLE) {
                                    if (mRecyclerViewCoupon != null) {
                                        mRecyclerViewCoupon.scrollBy(1, 0);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 0, 10);
        }
    }


    /**
     * Same as getCouponList, but for the "CG" gift list, updating giftResult and pbGift.
     */
    void getGiftList() {
        if (getGiftTask != null) {
            getGiftTask.cancel(true);
        }
        getGiftTask = new ConnectionManager.GetGiftCouponListTask(new ApiResultClass.MiraGetGiftCouponListParams(getContext(), "CG")) {
            @Override
            public void onPostExecute(ApiResultClass.MiraGiftCouponListResult result) {
                super.onPostExecute(result);
                if (result != null && result.result != null && result.result.data != null && result.result.data.list != null) {
                    giftResult = result;
                    setupGiftList();
                }
            }
        };
        getGiftTask.setProgressBar(pbGift);
        getGiftTask.execute();
    }

    /**
     * Same steps as setupCouponList, but without auto-scrolling. The snap helper is only attached
     * when the adapter is first made, which gives one per RecyclerView; attaching a second one
     * throws because a fling listener is already set.
     */
    void setupGiftList() {
        if (giftResult == null) {
            return;
        } else if (giftResult.result.data.list.size() == 0) {
            return;
        }

        for (int i = 0; i < giftResult.result.data.list.size(); i++) {
            giftResult.result.data.list.get(i).namesObj = ApiDataManager.getShopNames(giftResult.result.data.list.get(i).tenant_code);
        }

        if (giftAdapter == null) {
            giftAdapter = new MemberGiftListRecyclerViewAdapter(getContext(), giftResult.result.data.list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        ApiResultClass.MiraGiftCouponListResultDataListItem item = (ApiResultClass.MiraGiftCouponListResultDataListItem) v.getTag();
                        Bundle bundle = new Bundle();
                        bundle.putString("id", item.id);
                        bundle.putString("type", "CG");
                        bundle.putBoolean("isGift", true);
                        bundle.putString("image", item.thumburl);
                        bundle.putBoolean("isVIP", item.isVIP());
                        bundle.putString("normalTag", item.normalLabel);
                        bundle.putString("VIPTag", item.vipLabel);
                        pushFragment(GiftDetailFragment.newInstance(bundle));
                    }
                }
            });
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(mRecyclerViewGift);
        } else {
            giftAdapter.setData(giftResult.result.data.list);
        }
        mRecyclerViewGift.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerViewGift.setAdapter(giftAdapter);
        giftAdapter.notifyDataSetChanged();
    }

    /**
     * Encodes the text as a QR code requested at 500 x 500 with a UTF-8 character set and a
     * 2-module quiet zone, drawing each module black or white. Any exception, including
     * WriterException, is printed and null is returned.
     */
    public static Bitmap encodeAsBitmap(String contents) throws WriterException {
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 2);

            BitMatrix result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, QRCODE_WIDTH, QRCODE_WIDTH, hintMap);
            int w = result.getWidth();
            int h = result.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = result.get(x, y) ? black : white;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QRCODE_WIDTH, 0, 0, w, h);
            return bitmap;
        } catch (Exception iae) {
            iae.printStackTrace();
            return null;
        }
    }


    /**
     * Fetches the wallet's reserved gifts. For an active member, the stored points and expiry date
     * are overwritten from the wallet's totals and the card's points text is updated. The badge
     * counts items neither picked up nor expired: of three items with one picked and one expired,
     * the count is 1.
     */
    void getGiftReservedList() {
        if (mGetWalletReservedGiftListTask != null) {
            mGetWalletReservedGiftListTask.cancel(true);
        }
        mGetWalletReservedGiftListTask = new ConnectionManager.GetWalletReservedGiftListTask(new ApiResultClass.MiraGetWalletListParams(getContext())) {
            @Override
            public void onPostExecute(ApiResultClass.MiraWalletListResult result) {
                super.onPostExecute(result);
                if (result != null && result.list != null && getActivity() != null) {
                    if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result != null && ApiDataManager.getMemberInfo().result.data != null && ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
                        ApiDataManager.getMemberInfo().result.data.points = result.totalPoint;
                        ApiDataManager.getMemberInfo().result.data.expiryDT = result.expiryDT;

                        if (tvCardPointToDisplay != null) {
                            tvCardPointToDisplay.setText(ApiDataManager.getMemberInfo().result.data.points);
                        }
                    }
                    int count = 0;
                    for (int i = 0; i < result.list.size(); i++) {
                        if (!result.list.get(i).isPicked && !result.list.get(i).isExpired) {
                            count += 1;
                        }
                    }
                    giftReservedCount = count;
                    updateToolbarRightBadge(true, count);
                }
            }
        };
        mGetWalletReservedGiftListTask.setProgressBar(pb);
        mGetWalletReservedGiftListTask.exec();
    }


    /**
     * Smart Parking *
     */
    FrameLayout flSmartParkingContainer;
    /**
     * Redraws the parking banner from the application's current reservation on each broadcast.
     */
    private BroadcastReceiver parkingReservationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSmartParkingBanner(MiraApplication.getParkingReservation());
        }
    };

    /**
     * Builds a new adapter each time from whether a reservation exists and whether the car is
     * inside. The reservation is dereferenced, so it must not be null. The page indicator is
     * hidden when there are fewer than two pages.
     */
    private void refreshSmartParkingBanner(ParkingReservation pr) {
        smartParkingAdapter = new MemberMainSmartParkingAdapter(getContext(), getChildFragmentManager(), !pr.isEmpty(), pr.isInGate());
        vpSmartParking.setAdapter(smartParkingAdapter);
        if (smartParkingAdapter.getCount() < 2) {
            pivSmartParking.setVisibility(View.INVISIBLE);
        } else {
            pivSmartParking.setVisibility(View.VISIBLE);
        }
    }

    private void getCRSUserInfo() {
    }


}
