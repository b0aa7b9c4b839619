/*
 * Shows one reserved gift: its image, title, reservation date, a collapsible introduction, terms
 * and how-to-use text, and a QR code built from the redeem code unless the gift is expired.
 * onActivityCreated reads the id, type and image from the arguments and starts the intro request.
 * onResume raises screen brightness and requests the gift detail, whose result goes to
 * setupContent, and that calls setupQRCodeView. Either request may finish first, so both callbacks
 * set the QR description text and check for the other's data. onPause puts back the saved
 * brightness, and onDestroyView cancels the detail request.
 */
package com.dradavex.miraplace.fragment.member;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.utils.Utility;

import java.util.ArrayList;

public class ReservedGiftDetailFragment extends BaseAutoLogoutTabFragment {

    /**
     * True only after onResume has read the current brightness and mode and applied the override
     * without an exception, so onPause never writes back values it failed to read.
     */
    boolean brightnessAdjusted;
    /**
     * Brightness and mode saved in onResume before the override, and written back in onPause.
     */
    int currentBrightness;
    int currentMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    /**
     * Fixed brightness level applied in manual mode while the fragment is resumed.
     */
    public static final int BRIGHTNESS_TO_ADJUST = 204;

    ImageView ivImage,ivQRCode,ivOverlay,ivOverlayShort;
    TextView tvCouponTitle,tvShopName,tvExpiryDate,tvQRCodeDesc;
    TextView tvLabelIntro,tvIntro,tvRedeemMethod,tvLabelRedeemMethod,tvHowToUse,tvLabelHowToUse, tvTnC,tvLabelTnC;

    ScrollView svMain, svIntro;
    ProgressBar pb;
    TextView tvShowMore;
    LinearLayout llMoreDetail;
    /**
     * Arrow icons for the "more detail" toggle, built once in onCreate: sdDown is shown while
     * collapsed and sdUp while expanded.
     */
    ScaleDrawable sdDown, sdUp;

    ConnectionManager.GetReservedGiftDetailTask getGiftDetailTask;
    ConnectionManager.GetIntroTask mGetIntroTask;

    /**
     * Static, so the last intro result outlives this fragment and is seen by later instances, and
     * setupContent can use it before this instance's own request returns.
     */
    static ApiResultClass.GetIntroResult introResult;

    ApiResultClass.MiraWalletDetailItem giftDetail;
    String strID,strImageURL,strType;
    /**
     * QR bitmap cached after the first successful encode and reused on every later setupContent
     * call, such as the one after each resume.
     */
    Bitmap bmpQrCode;

    /**
     * Stores an empty Bundle when none is given, so getArguments is not null for fragments made
     * here.
     */
    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment fragment = new ReservedGiftDetailFragment();

        if (bundle != null)
            fragment.setArguments(bundle);
        else
            fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    protected void connectViews(View contentView) {
        pb = (ProgressBar) contentView.findViewById(R.id.pb);

        svMain=(ScrollView)contentView.findViewById(R.id.sv_main);
        svIntro=(ScrollView)contentView.findViewById(R.id.sv_reserved_gift_detail_intro);

        ivImage=(ImageView)contentView.findViewById(R.id.iv_reserved_gift_detail_image);
        ivOverlay=(ImageView)contentView.findViewById(R.id.iv_overlay_large);
        ivOverlayShort=(ImageView)contentView.findViewById(R.id.iv_overlay_small);
        ivQRCode=(ImageView)contentView.findViewById(R.id.iv_reserved_gift_detail_qrcode);

        tvLabelIntro=(TextView)contentView.findViewById(R.id.tv_reserved_gift_detail_intro_title);
        tvIntro=(TextView)contentView.findViewById(R.id.tv_reserved_gift_detail_intro_title_desc);


        tvCouponTitle=(TextView)contentView.findViewById(R.id.tv_reserved_gift_detail_title);
        tvShopName=(TextView)contentView.findViewById(R.id.tv_reserved_gift_detail_shop_name);
        tvExpiryDate=(TextView)contentView.findViewById(R.id.tv_reserved_gift_detail_expiry_date);
        tvQRCodeDesc=(TextView)contentView.findViewById(R.id.tv_reserved_gift_qr_desc);


        //expandable view
        tvShowMore = (TextView) contentView.findViewById(R.id.tv_reserved_gift_more_detail);
        llMoreDetail = (LinearLayout) contentView.findViewById(R.id.ll_reserved_gift_more_detail);
        tvLabelHowToUse = (TextView) contentView.findViewById(R.id.tv_label_reserved_gift_detail_how_to_use);
        tvHowToUse =(TextView) contentView.findViewById(R.id.tv_reserved_gift_detail_how_to_use);
        tvLabelRedeemMethod = (TextView) contentView.findViewById(R.id.tv_label_reserved_gift_detail_redemption_method);
        tvRedeemMethod = (TextView) contentView.findViewById(R.id.tv_reserved_gift_detail_redemption_method);
        tvLabelTnC = (TextView) contentView.findViewById(R.id.tv_label_reserved_gift_detail_terms);
        tvTnC =(TextView) contentView.findViewById(R.id.tv_reserved_gift_detail_terms);

        tvShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the section if it is open; otherwise opens it and swaps the arrow.
                if(llMoreDetail.getVisibility() == View.VISIBLE){
                    tvShowMore.setCompoundDrawablesWithIntrinsicBounds(null,null, sdDown.getDrawable(),null);
                    llMoreDetail.setVisibility(View.GONE);
                }else{
                    llMoreDetail.setVisibility(View.VISIBLE);
                    tvShowMore.setCompoundDrawablesWithIntrinsicBounds(null, null, sdUp.getDrawable(),null);

                    // The scroll waits 10 ms so the newly visible section can be laid out first;
                    // scrolling by its measured height then brings it into view.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            svMain.scrollBy(0, llMoreDetail.getMeasuredHeight());
                        }
                    },10);
                }
            }
        });

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_reserved_gift_detail;
    }

    @Override
    protected void setTextLang() {
        tvLabelIntro.setText(Language.getString("introduction", getContext()));
        tvLabelHowToUse.setText(Language.getString("gift_how_to_use", getContext()));
        tvLabelRedeemMethod.setText(Language.getString("gift_redeem_method", getContext()));
        tvLabelTnC.setText(Language.getString("gift_term_of_use", getContext()));
        tvShowMore.setText(Language.getString("reservation_more_detail", getContext()));
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_reserved_gift_detail", getContext());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Drawable d = getResources().getDrawable(R.drawable.arrow_up);
        // Only the wrapped arrow drawable is used later, through getDrawable(), and it is drawn at
        // its intrinsic size.
        sdUp = new ScaleDrawable(d, 0, 10 * Configure.SCREEN_DENSITY, 8 * Configure.SCREEN_DENSITY);
        Drawable dd = getResources().getDrawable(R.drawable.arrow_down);
        sdDown = new ScaleDrawable(dd, 0, 10 * Configure.SCREEN_DENSITY, 8 * Configure.SCREEN_DENSITY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        brightnessAdjusted = false;

        // Kept invisible until setupContent has gift data, so an empty layout is not shown.
        svMain.setVisibility(View.INVISIBLE);
        if (getArguments() != null) {
            // Missing keys give null; strID is sent with the detail request and strImageURL is the
            // fallback image.
            strID = getArguments().getString("id", null);
            strType = getArguments().getString("type", null);
            strImageURL = getArguments().getString("image",null);
        }

        tvShowMore.setCompoundDrawablesWithIntrinsicBounds(null, null, sdDown.getDrawable(), null);
        tvShowMore.setCompoundDrawablePadding((int) (5 * Configure.SCREEN_DENSITY));

        // Only the intro request starts here; the detail request starts in onResume, which
        // follows.
        getIntro();
    }

    void setupContent(){
        // With no detail yet, nothing changes and the main view stays invisible.
        if(giftDetail != null) {
            svMain.setVisibility(View.VISIBLE);
            // Uses the detail's thumbnail when it is non-empty, and otherwise the image URL passed
            // in the arguments.
            if(giftDetail.thumbURL != null && giftDetail.thumbURL.length() > 0) {
                Glide.with(getContext()).load(giftDetail.thumbURL).into(ivImage);
            }else{
                Glide.with(getContext()).load(strImageURL).into(ivImage);
            }

            tvShopName.setVisibility(View.GONE);

            //intro
            if (giftDetail.introduction != null && giftDetail.introduction.length() > 0) {
                tvIntro.setText(giftDetail.introduction);
                tvLabelIntro.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.btn_detail_show,0);
            } else {
                tvLabelIntro.setText("");
            }

            if (giftDetail.introduction != null && giftDetail.introduction.length() > 0) {
                tvLabelIntro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping swaps the intro's visibility and the two overlays: the large
                        // overlay while the intro is open, the short one while it is closed, with
                        // the icon changed to match.
                        if(svIntro.getVisibility() == View.VISIBLE){
                            //hide intro
                            svIntro.setVisibility(View.GONE);
                            ivOverlayShort.setVisibility(View.VISIBLE);
                            ivOverlay.setVisibility(View.GONE);
                            tvLabelIntro.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.btn_detail_show,0);
                        }else{
                            //show intro
                            svIntro.setVisibility(View.VISIBLE);
                            ivOverlay.setVisibility(View.VISIBLE);
                            ivOverlayShort.setVisibility(View.GONE);
                            tvLabelIntro.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.btn_detail_hide,0);
                        }
                    }
                });

                svIntro.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Stops the outer scroll view from taking the gesture so the intro can
                        // scroll on its own; returning false lets svIntro still handle the event.
                        svMain.requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });
            }

            tvCouponTitle.setText(giftDetail.name);
            try {
                // reserveDT is parsed as epoch milliseconds and shown as dd/MM/yyyy inside the
                // localized format string; a null or non-numeric value throws, and the date text
                // is left as it was.
                tvExpiryDate.setText(String.format(Language.getString("reservation_date", getContext()), Utility.convertMillisToDate(Long.parseLong(giftDetail.reserveDT),"dd/MM/yyyy")));
            } catch (Exception e) {
            }

            // The intro may not have arrived yet; then the text stays blank until the getIntro
            // callback fills it.
            if (introResult != null) {
                tvQRCodeDesc.setText(introResult.text);
            }else
                tvQRCodeDesc.setText("");

            // Empty terms or how-to-use text hides both the label and the body; nothing here makes
            // them visible again.
            if(giftDetail.terms != null && giftDetail.terms.length() > 0){
                tvTnC.setText(giftDetail.terms);
            }else {
                tvLabelTnC.setVisibility(View.GONE);
                tvTnC.setVisibility(View.GONE);
            }
            if(giftDetail.howtouse != null && giftDetail.howtouse.length() > 0) {
                tvHowToUse.setText(giftDetail.howtouse);
            }else{
                tvHowToUse.setVisibility(View.GONE);
                tvLabelHowToUse.setVisibility(View.GONE);
            }

            // The redemption method section is hidden for every gift.
            tvRedeemMethod.setVisibility(View.GONE);
            tvLabelRedeemMethod.setVisibility(View.GONE);

            // Expired gifts show the expired intro text in place of the normal text and no QR
            // code; all others get the QR code.
            if (giftDetail.isExpired) {
                if (introResult != null)
                    tvQRCodeDesc.setText(introResult.text_expired);

                ivQRCode.setVisibility(View.GONE);
            } else {
                setupQRCodeView();
            }
        }
    }

    void getGiftDetail() {

        // onResume calls this every time, so any request still running is cancelled before a new
        // one starts.
        if(getGiftDetailTask != null) {
            getGiftDetailTask.cancel(true);
        }

        getGiftDetailTask = new ConnectionManager.GetReservedGiftDetailTask(new ApiResultClass.MiraGetWalletDetailParams(getContext(), strID)) {
            @Override
            public void onPostExecute(ArrayList<ApiResultClass.MiraWalletDetailItem> result) {
                super.onPostExecute(result);
                // A null or empty result leaves the screen unchanged; only the first item is used.
                if (result != null && result.size() > 0) {
                    giftDetail = result.get(0);
                    setupContent();
                }
            }
        };
        getGiftDetailTask.setProgressBar(pb);

        getGiftDetailTask.exec();
    }

    void setupQRCodeView() {

        if (giftDetail == null)
            return;

        // The bitmap is encoded once per fragment instance; later calls reuse it even if the
        // redeem code has changed.
        if (bmpQrCode != null) {
            ivQRCode.setImageBitmap(bmpQrCode);
            return;
        } else {
            try {
                // If encoding throws, the QR view stays empty and the cache stays null, so the
                // next call tries again.
                bmpQrCode = MemberCardFragment.encodeAsBitmap(giftDetail.redeem_code);
                ivQRCode.setImageBitmap(bmpQrCode);
            } catch (Exception e1) {
            }
        }

    }

    void getIntro() {
        // Cancels an intro request still pending before starting a new one.
        if (mGetIntroTask != null)
            mGetIntroTask.cancel(true);

        // The request sends the device UDID and the current app language.
        mGetIntroTask = new ConnectionManager.GetIntroTask(new ApiResultClass.GetWalletDetailIntroParams(Preferences.getUDID(getContext()), Language.getLanguage(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.GetIntroResult result) {

                // A null result keeps the previous static intro unchanged.
                if (result != null) {
                    introResult = result;

                    // Makes the same expired or normal choice as setupContent, for when the intro
                    // arrives after the detail; the null checks cover a callback that arrives
                    // before the view is connected.
                    if (giftDetail != null && giftDetail.isExpired) {
                        if (tvQRCodeDesc != null)
                            tvQRCodeDesc.setText(result.text_expired);
                    } else {
                        if (tvQRCodeDesc != null)
                            tvQRCodeDesc.setText(result.text);
                    }
                }
            }
        };

        mGetIntroTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Set before the reads so the catch can clear it if reading or applying the brightness
            // fails.
            brightnessAdjusted = true;
            // The current values are read through the application's content resolver before the
            // fixed level is applied.
            currentBrightness = android.provider.Settings.System.getInt(MiraApplication.getInstance().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            currentMode = android.provider.Settings.System.getInt(MiraApplication.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            Utility.setBrightness(BRIGHTNESS_TO_ADJUST, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {
            e.printStackTrace();
            brightnessAdjusted = false;
        }

        // The gift detail is fetched again on every resume.
        getGiftDetail();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the saved level and mode back only when onResume saved them, then clears the flag
        // so a second pause does nothing.
        if (brightnessAdjusted) {
            Utility.setBrightness(currentBrightness, currentMode);
            brightnessAdjusted = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the detail request so its callback does not populate views that are being torn
        // down.
        if(getGiftDetailTask != null) {
            getGiftDetailTask.cancel(true);
        }

        super.onDestroyView();
    }
}
