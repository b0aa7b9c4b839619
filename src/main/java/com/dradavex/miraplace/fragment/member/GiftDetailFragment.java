/*
 * Shows the detail page of one gift, coupon or fast-park offer and runs its redemption.
 * onActivityCreated reads the arguments and quietly prefetches the two static message texts, and
 * onResume calls getGiftDetail, whose callback stores giftDetail and calls setupContent to fill
 * the views. setupContent then either adds a single redeem row (addRedeemButtonToLayout) or
 * inflates the fast-park form (inflateFastParkInputLayout). Every redeem tap goes through
 * redeemButtonClickListener, which checks membership and VIP state and then opens the QR scanner
 * or a confirm dialog. A confirmed dialog calls doReservation, doRedeemHCoins or
 * doFastParkReservation, with itemToReserve holding the chosen item until the dialog is closed.
 */
package com.dradavex.miraplace.fragment.member;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import com.dradavex.miraplace.activity.MemberExpiryPopUpActivity;
import com.dradavex.miraplace.activity.QRCodeScannerActivity;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.APIResponseObserver;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.member.smartparking.fastpark.ReservedFastParkDetailFragment;
import com.dradavex.miraplace.fragment.more.EditMemberProfileFragment;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDetailFragment;
import com.dradavex.miraplace.utils.Utility;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Overrides the layout, view-binding, text and toolbar-title hooks declared by the base class, and
 * adds its own request tasks and click handlers on top.
 */
public class GiftDetailFragment extends BaseAutoLogoutTabFragment {

    /**
     * Static, so one cached copy is shared by every instance of this fragment. Once it is
     * non-null, later taps use it without a new request. Each non-null result of
     * getGiftTextMessage replaces it.
     */
    static ApiResultClass.GetReserveGiftTextResult mGetReserveGiftTextResult;
    /**
     * Static fast-park message texts, filled by getFastParkTextMessage and read by
     * handleFastParkRedeemClick, the save-info click and doFastParkReservation's success dialog.
     */
    static ApiResultClass.GetReserveGiftTextResult fastParkText;

    /**
     * The "id" argument. It is sent in the detail, reservation and HCoins requests and passed on
     * to ReservedFastParkDetailFragment.
     */
    String strID;
    /**
     * The "coupon" argument. It is only forwarded to the QR scanner; every other step uses the
     * first list item from giftDetail.
     */
    ApiResultClass.MiraGiftCouponListResultDataListItem listItem;
    /**
     * The "type" argument. It is sent with the detail request, and "FP" in any letter case
     * switches the page into fast-park mode.
     */
    String strType;
    /**
     * Fallback image URL, used only when the fetched item has no thumburl.
     */
    String strImageURL;
    /**
     * Only tested for null when choosing the fast-park toolbar title, and passed on to
     * ReservedFastParkDetailFragment after a fast-park reservation succeeds.
     */
    String strTitle;
    /**
     * Both tag strings default to "" when the argument is absent, so the isEmpty checks in
     * onActivityCreated cannot meet null unless a caller puts null in explicitly.
     */
    String strNoramlTag;
    String strVIPTag;

    /**
     * The latest detail response. It is set only when its list is non-null, and setupContent, the
     * redeem row, the fast-park form and doFastParkReservation all read element 0 of that list.
     */
    ApiResultClass.MiraGiftCouponListResult giftDetail;
    ProgressBar pb;
    ScrollView svMain;
    ImageView ivImage;
    ImageView ivOverlay;
    ImageView ivOverlayShort;
    ImageView ivBulkDivideLine;
    ImageView ivBulkDivideLineTop;
    TextView tvLabelIntro;
    TextView tvIntro;
    TextView tvCouponTitle;
    TextView tvShopName;
    TextView tvPointPerItem;
    TextView tvExpiryDate;
    TextView tvInstantPurchase;
    TextView tvHowToUse;
    TextView tvLabelHowToUse;
    TextView tvRedeemMethod;
    TextView tvLabelRedeemMethod;
    TextView tvTnC;
    TextView tvLabelTnC;
    TextView tvDesc;
    LinearLayout llBulkItems;
    ScrollView svIntro;

    LinearLayout llTop;
    TextView tvLabelMyPoint;
    TextView tvMyPoint;
    TextView tvMemberExpiryDate;

    LinearLayout llTags;
    TextView tvNormalTag;
    LinearLayout llVIPTag;
    TextView tvVIPTag;

    /**
     * The item chosen on the last redeem tap, carried across the asynchronous text fetch and the
     * confirm dialog. "No" clears it, and so does closing the result dialogs. The success-message
     * formatting reads its redemptionPt, and the fast-park path also builds its confirm message
     * from it.
     */
    ApiResultClass.MiraGiftCouponListResultDataListItem itemToReserve;

    boolean isFastPark;
    boolean isGift;
    boolean isVIPonly;
    /**
     * Limits the analytics click event in addRedeemButtonToLayout to once per fragment creation,
     * because setupContent runs again on every onResume.
     */
    boolean hasLogged = false;

    /**
     * Each task is kept in a field so that starting a new request of the same kind first cancels
     * the one still running.
     */
    ConnectionManager.GetGiftCouponListTask getGiftDetailTask;
    ConnectionManager.GetReserveGiftTextTask mGetReserveGiftTextTask;
    ConnectionManager.GetReserveGiftTextTask mGetFastparkTextTask;
    ConnectionManager.ReserveGiftTask mReserveGiftTask;
    ConnectionManager.RedeemHCoinsTask mRedeemHCoinsTask;
    ConnectionManager.GetMemberProfileTask mGetMemberProfileTask;

    LinearLayout llFastParkIntro;
    TextView tvFPIntroLabel;
    TextView tvFPIntro;

    LinearLayout llFastParkInput;
    EditText etFastParkCarPlate;
    EditText etFastParkPhone;
    ImageView ivFastParkRememberMe;
    TextView tvFastParkUnavailableMsg;
    TextView tvRedeem;
    final boolean fastparkRememberMe = true;
    ConnectionManager.GravitasPostFastParkTask mGravitasPostFastPark;
    ConnectionManager.GravitasSaveFastParkInfoTask mGravitasSaveFastParkInfoTask;

    /**
     * Always attaches a Bundle, even an empty one, so getArguments() is non-null in
     * onActivityCreated and all the defaults there apply.
     */
    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment frag = new GiftDetailFragment();
        if (bundle != null) {
            frag.setArguments(bundle);
        } else {
            frag.setArguments(new Bundle());
        }
        return frag;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_gift_detail;
    }

    @Override
    protected void connectViews(View v) {
        // Binds only the static layout views. The fast-park input views are bound later in
        // inflateFastParkInputLayout, so they stay null unless setupContent takes the fast-park
        // branch.
        pb = v.findViewById(R.id.pb);
        svMain = v.findViewById(R.id.sv_main);

        llTop = v.findViewById(R.id.ll_gift_top);
        llBulkItems = v.findViewById(R.id.ll_bulk_items);
        tvLabelMyPoint = v.findViewById(R.id.tv_label_gift_detail_my_points);
        tvMyPoint = v.findViewById(R.id.tv_gift_detail_my_points);
        tvMemberExpiryDate = v.findViewById(R.id.tv_gift_detail_member_expiry_date);


        tvNormalTag = v.findViewById(R.id.tv_normalTag);
        tvVIPTag = v.findViewById(R.id.tv_vipTag);
        llVIPTag = v.findViewById(R.id.ll_vipTag);
        llTags = v.findViewById(R.id.ll_tags);
        svIntro = v.findViewById(R.id.sv_gift_detail_intro);
        ivImage = v.findViewById(R.id.iv_gift_detail_image);

        ivOverlay = v.findViewById(R.id.iv_overlay_large);
        ivOverlayShort = v.findViewById(R.id.iv_overlay_small);
        ivBulkDivideLine = v.findViewById(R.id.iv_bulk_divide_line);
        ivBulkDivideLineTop = v.findViewById(R.id.iv_bulk_divide_line_top);
        tvLabelIntro = v.findViewById(R.id.tv_gift_detail_intro_title);
        tvIntro = v.findViewById(R.id.tv_gift_detail_intro_title_desc);
        tvCouponTitle = v.findViewById(R.id.tv_gift_detail_title);
        tvShopName = v.findViewById(R.id.tv_gift_detail_shop_name);
        tvPointPerItem = v.findViewById(R.id.tv_gift_detail_item_point);
        tvExpiryDate = v.findViewById(R.id.tv_gift_detail_expiry_date);
        tvInstantPurchase = v.findViewById(R.id.tv_gift_detail_instant_purchase);
        tvDesc = v.findViewById(R.id.tv_gift_detail_redeem_place);
        tvLabelHowToUse = v.findViewById(R.id.tv_label_gift_detail_how_to_use);
        tvHowToUse = v.findViewById(R.id.tv_gift_detail_how_to_use);
        tvLabelRedeemMethod = v.findViewById(R.id.tv_label_gift_detail_redemption_method);
        tvRedeemMethod = v.findViewById(R.id.tv_gift_detail_redemption_method);
        tvLabelTnC = v.findViewById(R.id.tv_label_gift_detail_terms);
        tvTnC = v.findViewById(R.id.tv_gift_detail_terms);

        llFastParkIntro = v.findViewById(R.id.ll_fast_park_intro);
        tvFPIntroLabel = v.findViewById(R.id.tv_label_fast_park_intro);
        tvFPIntro = v.findViewById(R.id.tv_fast_park_intro);

    }

    @Override
    protected void setTextLang() {
        // Labels come from Language.getString lookups by key in the current app language rather
        // than from Android string resources.
        tvLabelMyPoint.setText(Language.getString("gift_my_points", getContext()));
        tvLabelIntro.setText(Language.getString("introduction", getContext()));

        tvLabelHowToUse.setText(Language.getString("gift_how_to_use", getContext()));
        tvLabelRedeemMethod.setText(Language.getString("gift_redeem_method", getContext()));
        tvLabelTnC.setText(Language.getString("gift_term_of_use", getContext()));
    }

    @Override
    protected String toolbarTitle() {
        // The default title. It is replaced with the gift-list title for gifts in
        // onActivityCreated, and in fast-park mode with the fast-park title or the item name in
        // setupContent.
        return Language.getString("title_coupon_offers", getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the analytics guard so that each new instance logs its first redeem-row build
        // again.
        hasLogged = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the page hidden until setupContent succeeds, so a half-filled page is never shown
        // while the detail request runs or after it returns nothing.
        svMain.setVisibility(View.INVISIBLE);

        isFastPark = false;
        if (getArguments() != null) {
            strID = getArguments().getString("id", null);
            listItem = (ApiResultClass.MiraGiftCouponListResultDataListItem) getArguments().getSerializable("coupon");
            strType = getArguments().getString("type", null);
            isGift = getArguments().getBoolean("isGift", false);
            strImageURL = getArguments().getString("image", null);
            strTitle = getArguments().getString("title", null);
            strNoramlTag = getArguments().getString("normalTag", "");
            strVIPTag = getArguments().getString("VIPTag", "");
            isVIPonly = getArguments().getBoolean("isVIP", false);

            // equalsIgnoreCase already returns false for null, so a missing type simply leaves
            // isFastPark false. A type of "fp" also enables fast-park mode.
            if (strType != null && "FP".equalsIgnoreCase(strType)) {
                isFastPark = true;
            }
        }


        if (isGift) {
            updateToolbarTitle(Language.getString("title_gift_list", getContext()));
        }

        // Both texts are prefetched with proceedToButtonClick false: no progress bar is shown and
        // no click handler follows. The fast-park text is fetched even for plain gift and coupon
        // pages.
        getGiftTextMessage(false);
        getFastParkTextMessage(false);

        // Tags content and display control
        tvNormalTag.setText(strNoramlTag);
        tvVIPTag.setText(strVIPTag);

        // The normal tag is hidden when its text is empty. The VIP tag needs both the isVIP flag
        // and non-empty text, so a VIP text on a non-VIP offer is never shown.
        tvNormalTag.setVisibility(strNoramlTag.isEmpty() ? View.GONE : View.VISIBLE);
        llVIPTag.setVisibility(isVIPonly && !strVIPTag.isEmpty() ? View.VISIBLE : View.GONE);

        // The combined character count of both tags, used only as a fallback when the layout has
        // not been measured yet.
        int tagLength = tvNormalTag.getText().length() + tvVIPTag.getText().length();
        if (llVIPTag.getVisibility() == View.VISIBLE) {
            //rearrrange linear layout tags
            int avaiableWidth = llTags.getWidth() - 10;
            if ((avaiableWidth <= 0 && tagLength > 60) || (avaiableWidth > 0 && (llVIPTag.getWidth() + tvNormalTag.getWidth() > avaiableWidth))) {
                llTags.setOrientation(LinearLayout.VERTICAL);
            } else {
                llTags.setOrientation(LinearLayout.HORIZONTAL);
            }
        }
    }

    /**
     * Fills the page from giftDetail. It quietly returns, leaving the page hidden, if there is no
     * result or the list is empty. getGiftDetail only calls it after checking that the list is
     * non-null.
     */
    void setupContent() {
        if (giftDetail == null || giftDetail.result == null || giftDetail.result.data.list.isEmpty()) {
            return;
        }
        // The detail response is expected to hold the single requested item at index 0.
        final ApiResultClass.MiraGiftCouponListResultDataListItem item = giftDetail.result.data.list.get(0);
        // Expired or out-of-stock ("0") gifts and coupons close the page at once. The return is
        // inside the try, so if the back press throws, rendering carries on. Fast-park items are
        // always shown; their stock is checked only when redeem is tapped.
        if (!isFastPark && (item.expired || "0".equalsIgnoreCase(item.currentStock))) {
            try {
                getActivity().onBackPressed();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The page becomes visible only after the early exits above have passed.
        svMain.setVisibility(View.VISIBLE);

        //top: member points and expiry date
        if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive() && isGift) {
            // The points and expiry bar appears only on gift pages for an active member. Points
            // come from the cached member info, which getMemberProfile and doReservation update
            // later.
            llTop.setVisibility(View.VISIBLE);
            tvMyPoint.setText(ApiDataManager.getMemberInfo().result.data.points);

            try {
                // The expiry label is underlined with a span over its whole length so it reads as
                // a link; tapping it opens MemberExpiryPopUpActivity. The empty catch keeps the
                // points visible even if building this label fails.
                SpannableString content = new SpannableString(Language.getString("member_expiry_date_button", getContext()));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                tvMemberExpiryDate.setText(content);
                tvMemberExpiryDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ApiResultClass.MiraMemberData memberData = ApiDataManager.getMemberInfo().result.data;

                        Intent intent = new Intent(getContext(), MemberExpiryPopUpActivity.class);
                        startActivity(intent);

                    }
                });
            } catch (Exception e) {

            }
        } else {
            llTop.setVisibility(View.GONE);
        }


        //detail image
        if (item.thumburl != null && item.thumburl.length() > 0) {
            // The detail's own thumbnail wins over the image URL passed in the arguments.
            Glide.with(getContext()).load(item.thumburl).into(ivImage);
        } else {
            Glide.with(getContext()).load(strImageURL).into(ivImage);
        }

        //bottom: item detail
        final ApiResultClass.ShopNamesObject shopNames = ApiDataManager.getShopNames(item.tenant_code);
        if ("MP".equalsIgnoreCase(item.tenant_code)) {
            tvShopName.setText(Language.getString("shop_name_mira_place", getContext()));
        } else if (shopNames != null) {
            tvShopName.setText(shopNames.getShopNameWithTC(Language.getLanguage(getContext())));
            if (item.tenant_code != null && item.tenant_code.length() > 0) {
                tvShopName.setTextColor(getResources().getColor(R.color.accent));
                tvShopName.setTag(item.tenant_code);
                if (shopNames.isActive()) {
                    tvShopName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("id", (String) v.getTag());
                            pushFragment(ShopDetailFragment.newInstance(bundle));
                        }
                    });
                }
            }
        } else {
            tvShopName.setVisibility(View.GONE);
        }

        // Outside fast-park mode a non-empty introduction becomes a collapsible section. Each tap
        // on the label toggles svIntro, swaps the large and small overlays and flips the arrow
        // icon. The starting state comes from the layout file.
        if (!isFastPark && item.introduction != null && item.introduction.length() > 0) {
            tvIntro.setText(item.introduction);
            tvLabelIntro.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_detail_show, 0);
            tvLabelIntro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (svIntro.getVisibility() == View.VISIBLE) {
                        svIntro.setVisibility(View.GONE);
                        ivOverlayShort.setVisibility(View.VISIBLE);
                        ivOverlay.setVisibility(View.GONE);
                        tvLabelIntro.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_detail_show, 0);
                    } else {
                        svIntro.setVisibility(View.VISIBLE);
                        ivOverlay.setVisibility(View.VISIBLE);
                        ivOverlayShort.setVisibility(View.GONE);
                        tvLabelIntro.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_detail_hide, 0);
                    }
                }
            });
            // Stops the outer ScrollView from taking touches so the nested intro ScrollView can
            // scroll itself. Returning false lets svIntro still handle the event.
            svIntro.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    svMain.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        } else {
            // With no introduction, or in fast-park mode, the label is blanked but its view stays
            // in place. Fast park shows its introduction in its own block further down.
            tvLabelIntro.setText("");
        }
        // The instant-purchase line is hidden here, and although both branches set its text,
        // nothing else in this class makes the view visible again.
        tvInstantPurchase.setVisibility(View.GONE);
        if (item.instant_purchase_req) {
            tvInstantPurchase.setText(Language.getString("instant_purchase_required", getContext()) + " " + Language.getString("instant_purchase_yes", getContext()));
        } else {
            tvInstantPurchase.setText(Language.getString("instant_purchase_required", getContext()) + " " + Language.getString("instant_purchase_no", getContext()));
        }
        tvDesc.setVisibility(View.GONE);
        // The title comes from the response-level name, while the fast-park toolbar fallback
        // further down uses the item's own name.
        tvCouponTitle.setText(giftDetail.result.data.name);
        tvExpiryDate.setVisibility(View.GONE);
        // giftexpiryDT holds epoch milliseconds as a string and is shown as dd/MM/yyyy. The view
        // is made visible before parsing, so a non-numeric value leaves it shown with its previous
        // text.
        if (item.giftexpiryDT != null && item.giftexpiryDT.length() > 0) {
            try {
                tvExpiryDate.setVisibility(View.VISIBLE);
                tvExpiryDate.setText(String.format(Language.getString("gift_expiry_date", getContext()),
                        Utility.convertMillisToDate(Long.parseLong(item.giftexpiryDT), "dd/MM/yyyy")));
            } catch (Exception e) {
            }
        }
        // Each optional section (redeem method, terms, how to use) hides both its label and its
        // body when the server text is null or empty.
        if (item.redem_method != null && item.redem_method.length() > 0) {
            tvRedeemMethod.setText(item.redem_method);
        } else {
            tvLabelRedeemMethod.setVisibility(View.GONE);
            tvRedeemMethod.setVisibility(View.GONE);
        }
        if (item.terms != null && item.terms.length() > 0) {
            tvTnC.setText(item.terms);
        } else {
            tvLabelTnC.setVisibility(View.GONE);
            tvTnC.setVisibility(View.GONE);
        }
        if (item.howtouse != null && item.howtouse.length() > 0) {
            tvHowToUse.setText(item.howtouse);
        } else {
            tvHowToUse.setVisibility(View.GONE);
            tvLabelHowToUse.setVisibility(View.GONE);
        }
        // setupContent runs on every resume, so the redeem row or fast-park form added last time
        // is removed first; without this they would pile up.
        llBulkItems.removeAllViews();


        // Both are reset here and turned back on only by the branch that needs them.
        tvPointPerItem.setVisibility(View.GONE);
        llFastParkIntro.setVisibility(View.GONE);
        if (isFastPark) {
            try {
                // A caller that passes a title gets the generic fast-park title; otherwise the
                // item name is used. Any failure keeps the current title.
                if (strTitle != null) {
                    updateToolbarTitle(Language.getString("fast_park_title", getContext()));
                } else {
                    updateToolbarTitle(giftDetail.result.data.list.get(0).name);
                }
            } catch (Exception e) {
            }

            if (item.introduction != null && item.introduction.length() > 0) {
                llFastParkIntro.setVisibility(View.VISIBLE);
                tvFPIntroLabel.setText(Language.getString("introduction", getContext()) + ":");
                tvFPIntro.setText(item.introduction);
            }
            tvExpiryDate.setVisibility(View.GONE);
            // The form is appended to llBulkItems, which was just emptied, so it becomes child 0,
            // the index setupFastParkIfRememberMeSelected relies on.
            inflateFastParkInputLayout(item);
        } else {
            addRedeemButtonToLayout(item);
        }
    }

    /**
     * Builds the redeem row in code: a full-width row 45 dp tall with 10 dp side padding, scaled
     * by Configure.SCREEN_DENSITY. At density 2.0 that is 90 px tall with 20 px padding. The item
     * is stored as the tag so the shared click listener can read it back.
     */
    void addRedeemButtonToLayout(ApiResultClass.MiraGiftCouponListResultDataListItem item) {
        tvRedeem = new TextView(getContext());
        tvRedeem.setText(Language.getString("redeem", getContext()));
        tvRedeem.setTextColor(getResources().getColor(R.color.accent));
        tvRedeem.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_22fix));
        tvRedeem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (45 * Configure.SCREEN_DENSITY)));
        tvRedeem.setGravity(Gravity.CENTER_VERTICAL);
        tvRedeem.setPadding((int) (10 * Configure.SCREEN_DENSITY), 0, (int) (10 * Configure.SCREEN_DENSITY), 0);
        tvRedeem.setTag(item);
        tvRedeem.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_next, 0);
        llBulkItems.addView(tvRedeem);
        llBulkItems.setVisibility(View.VISIBLE);
        tvRedeem.setOnClickListener(redeemButtonClickListener);

        // Coupons and gifts log different analytics event names, each at most once per fragment
        // creation through hasLogged. Both branches set the same "redeem" label.
        if (!isGift) {
            //redeem coupon
            if (!hasLogged) {
                hasLogged = true;
                Flurry.logClickEvent("Coupon", giftDetail.result.data.name);
            }
            tvRedeem.setText(Language.getString("redeem", getContext()));
        } else {
            //redem with points
            if (!hasLogged) {
                hasLogged = true;
                Flurry.logClickEvent("Gift", giftDetail.result.data.name);
            }
            tvRedeem.setText(Language.getString("redeem", getContext()));
            // The points-per-item line is shown only when getRedemptionPoint() is positive, but it
            // displays the raw redemptionPt string, not the parsed number.
            if (giftDetail.result.data.list.get(0).getRedemptionPoint() > 0) {
                tvPointPerItem.setVisibility(View.VISIBLE);
                tvPointPerItem.setText(String.format(Language.getString("gift_points_per_item", getContext()), giftDetail.result.data.list.get(0).redemptionPt));
            } else {
                tvPointPerItem.setVisibility(View.GONE);
            }
            llBulkItems.setVisibility(View.VISIBLE);
            ivBulkDivideLine.setVisibility(View.VISIBLE);
            ivBulkDivideLineTop.setVisibility(View.VISIBLE);
            // An active member looking at a non-reservable gift loses the redeem row and both
            // divider lines. Non-members and inactive members still see the row and get explained
            // refusals when they tap.
            if (ApiDataManager.getMemberInfo() != null
                    && ApiDataManager.getMemberInfo().result.data.isStatusActive()
                    && !giftDetail.result.data.list.get(0).isreservable) {
                llBulkItems.setVisibility(View.GONE);
                ivBulkDivideLine.setVisibility(View.GONE);
                ivBulkDivideLineTop.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by the programmatic redeem row and the fast-park form button. It hides the keyboard
     * first and then checks, in order: fast-park mode, coupon (not isGift), and gift with an item
     * tag. Each membership check shows an alert and stops.
     */
    View.OnClickListener redeemButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utility.hideSoftKeyboard(getActivity());
            // In fast-park mode every check happens in handleFastParkRedeemClick. A button without
            // an item tag does nothing.
            if (isFastPark) {
                if (v.getTag() != null && v.getTag() instanceof ApiResultClass.MiraGiftCouponListResultDataListItem) {
                    itemToReserve = (ApiResultClass.MiraGiftCouponListResultDataListItem) v.getTag();
                    handleFastParkRedeemClick();
                }
                return;
            }
            if (!isGift) {
                //logic form QR scanner
                if (ApiDataManager.getMemberInfo() == null) {
                    // Coupon path with no member and no cached text: the fetch is started with
                    // proceedToButtonClick true, but its callback goes to
                    // handleReserveGiftButtonClick, which returns at once while itemToReserve is
                    // null. So the text is only cached here, and the non-member alert needs
                    // another tap.
                    if (mGetReserveGiftTextResult == null) {
                        getGiftTextMessage(true);
                        return;
                    }
                    String nonMemberMsg = mGetReserveGiftTextResult.nonMemberMsg;
                    Utility.showAlert(getContext(), null,
                            nonMemberMsg,
                            Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                } else if (isVIPonly && (ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isVIP())) {
                    // VIP-only offer for a member who is not VIP. The message comes from the
                    // application's membership text, and nothing is shown if that text or its
                    // label is null. "Discover" opens MemberBenefitFragment.
                    String strVIPonlyMsg = MiraApplication.getMembershipText() != null
                            ? MiraApplication.getMembershipText().getGiftVIPonlyLabel() : null;
                    if (strVIPonlyMsg != null) {
                        Utility.showAlert(getContext(), null, strVIPonlyMsg,
                                Language.getString("ok", getContext()),
                                Language.getString("btn_discover", getContext()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        //go to member benefit page
                                        Bundle bundle = new Bundle();

                                        // isVIP() may return a boxed null, so it is turned into
                                        // false before going into the bundle. No member data also
                                        // gives false.
                                        Boolean isVIP = ApiDataManager.getMemberData() == null ? false : ApiDataManager.getMemberData().isVIP();
                                        bundle.putBoolean("isVIP", isVIP != null ? isVIP : false);

                                        MemberBenefitFragment f = new MemberBenefitFragment();
                                        f.setArguments(bundle);

                                        pushFragment(f, true, true, null);
                                    }
                                }, false);
                    }
                } else if (ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
                    // The member exists but is not active: a fixed "not activated" alert, with no
                    // request sent.
                    Utility.showAlert(getContext(), null,
                            Language.getString("qrcode_member_not_activate", getContext()), Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                } else {
                    // A member who passes every check goes to the QR scanner with the coupon
                    // passed in the arguments, not the fetched detail item.
                    Intent intent = new Intent(getContext(), QRCodeScannerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("MiraGiftCouponListResultDataListItem", listItem);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else if (v.getTag() != null && v.getTag() instanceof ApiResultClass.MiraGiftCouponListResultDataListItem) {
                // No member and no text yet: handing over to handleReserveGiftButtonClick fetches
                // the text, and its callback re-enters that method, which then shows the
                // non-member alert.
                if (ApiDataManager.getMemberInfo() == null && mGetReserveGiftTextResult == null) {
                    itemToReserve = (ApiResultClass.MiraGiftCouponListResultDataListItem) v.getTag();
                    handleReserveGiftButtonClick();
                } else if (ApiDataManager.getMemberInfo() == null) {
                    // The text is cached by now, so the non-member alert can be shown straight
                    // away.
                    String nonMemberMsg = mGetReserveGiftTextResult.nonMemberMsg;
                    Utility.showAlert(getContext(), null,
                            nonMemberMsg,
                            Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                } else if (isVIPonly && (ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isVIP())) {
                    // The same VIP-only handling as in the coupon branch, reading the same
                    // membership label.
                    String strVIPonlyMsg = MiraApplication.getMembershipText() != null
                            ? MiraApplication.getMembershipText().getGiftVIPonlyLabel() : null;
                    if (strVIPonlyMsg != null) {
                        Utility.showAlert(getContext(), null, strVIPonlyMsg,
                                Language.getString("ok", getContext()),
                                Language.getString("btn_discover", getContext()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        //go to member benefit page
                                        Bundle bundle = new Bundle();

                                        Boolean isVIP = ApiDataManager.getMemberData() == null ? false : ApiDataManager.getMemberData().isVIP();
                                        bundle.putBoolean("isVIP", isVIP != null ? isVIP : false);

                                        MemberBenefitFragment f = new MemberBenefitFragment();
                                        f.setArguments(bundle);

                                        pushFragment(f, true, true, null);
                                    }
                                }, false);
                    }
                } else {
                    // Unlike the once-only row events, the "GiftRedemption" event is logged on
                    // every tap that reaches the confirm flow.
                    itemToReserve = (ApiResultClass.MiraGiftCouponListResultDataListItem) v.getTag();
                    Flurry.logClickEvent("GiftRedemption", giftDetail.result.data.name);
                    handleReserveGiftButtonClick();
                }
            }
        }
    };

    /**
     * Needs fastParkText; if it is missing, the text is fetched and this method re-entered from
     * the callback. The checks run in order: service period, no member, inactive member, stock
     * "0", form input, and only then the confirm dialog. If MiraApplication.mFastParkStatusResult
     * is null, reading it throws inside the try and the outer catch swallows it, so the tap does
     * nothing.
     */
    void handleFastParkRedeemClick() {
        if (fastParkText == null) {
            getFastParkTextMessage(true);
            return;
        }

        final ApiResultClass.MiraGiftCouponListResultDataListItem item = itemToReserve;

        try {
            // Outside the service period the status object's own errorMsg is shown rather than a
            // fastParkText message.
            if (!MiraApplication.mFastParkStatusResult.is_within_service_period) {
                Utility.showAlert(getContext(), null, MiraApplication.mFastParkStatusResult.errorMsg,
                        Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, false);
            } else if (ApiDataManager.getMemberInfo() == null) {
                //not a member - cannot redeem
                Utility.showAlert(getContext(), null, fastParkText.nonMemberMsg,
                        Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, false);
            } else if (ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
                //inactive member - cannot redeem
                Utility.showAlert(getContext(), null, fastParkText.nonMemberMsg,
                        Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, false);
            } else if ("0".equalsIgnoreCase(item.currentStock)) {
                //out of stock - cannot reserve
                Utility.showAlert(getContext(), null, fastParkText.outOfStockMsg,
                        Language.getString("confirm", getContext()),
                        null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, false);
            } else {
                //valid member - try reserve gift
                if (isFastParkInputValid()) {
                    // isFastParkInputValid returns true when it found missing or bad input and has
                    // already shown an alert, so true stops the redemption here.
                    return;
                }

                String msg;
                try {
                    // The confirm template receives redemptionPt as an int: "50" fills the first
                    // integer placeholder with 50. A non-numeric value, or a template that cannot
                    // take an int, falls back to the unformatted template.
                    msg = String.format(fastParkText.reserveConfirmMsg, Integer.parseInt(item.redemptionPt));
                } catch (Exception e) {
                    msg = fastParkText.reserveConfirmMsg;
                }
                Utility.showAlert(getContext(), null, msg,
                        Language.getString("yes", getContext()), Language.getString("no", getContext()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doFastParkReservation();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining forgets the chosen item, so a later tap has to set it
                                // again.
                                itemToReserve = null;
                            }
                        }, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs the cached reserve text; if it is missing, the text is fetched and this method
     * re-entered from the callback. Returns when no item was chosen. Then it refuses non-members,
     * inactive members, stock "0" and ineligible items (quotaReachMsg), each with its own message,
     * before asking for confirmation.
     */
    void handleReserveGiftButtonClick() {
        if (mGetReserveGiftTextResult == null) {
            getGiftTextMessage(true);
            return;
        }
        if (itemToReserve == null) {
            return;
        }
        final ApiResultClass.MiraGiftCouponListResultDataListItem item = itemToReserve;
        try {
            // Non-members and inactive members both get nonMemberMsg; the two branches differ only
            // in how they are reached.
            if (ApiDataManager.getMemberInfo() == null) {
                //not a member - cannot reserve gift
                Utility.showAlert(getContext(), null, mGetReserveGiftTextResult.nonMemberMsg,
                        Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, false);
            } else if (ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
                //inactive member - cannot reserve gift
                Utility.showAlert(getContext(), null, mGetReserveGiftTextResult.nonMemberMsg,
                        Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, false);
            } else if ("0".equalsIgnoreCase(item.currentStock)) {
                //out of stock - cannot reserve
                Utility.showAlert(getContext(), null, mGetReserveGiftTextResult.outOfStockMsg,
                        Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, false);
            } else if (!item.isEligible) {
                //quota reached - cannot reserve
                Utility.showAlert(getContext(), null, mGetReserveGiftTextResult.quotaReachMsg,
                        Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, false);
            } else {
                //valid member - try reserve gift
                String msg;
                // "HC" items (any letter case) use the HCoins confirm template and every other
                // type the normal one, both formatted with redemptionPt as an int. A parse or
                // format failure falls back to the raw template of the same kind.
                try {
                    msg = "HC".equalsIgnoreCase(item.ttype) ?
                            String.format(mGetReserveGiftTextResult.reserveHCoinsConfirmMsg, Integer.parseInt(item.redemptionPt)) :
                            String.format(mGetReserveGiftTextResult.reserveConfirmMsg, Integer.parseInt(item.redemptionPt));
                } catch (Exception e) {
                    msg = "HC".equalsIgnoreCase(item.ttype) ? mGetReserveGiftTextResult.reserveHCoinsConfirmMsg : mGetReserveGiftTextResult.reserveConfirmMsg;
                }

                // Confirming an "HC" item calls doRedeemHCoins and any other type calls
                // doReservation. In both dialogs "no" clears itemToReserve.
                if ("HC".equalsIgnoreCase(item.ttype)) {
                    Utility.showAlert(getContext(), null, msg,
                            Language.getString("yes", getContext()), Language.getString("no", getContext()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    doRedeemHCoins();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    itemToReserve = null;
                                }
                            }, false);
                } else {
                    Utility.showAlert(getContext(), null, msg,
                            Language.getString("yes", getContext()), Language.getString("no", getContext()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    doReservation();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    itemToReserve = null;
                                }
                            }, false);
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels any detail request still running, then asks for strType and strID with pb as its
     * progress bar. Only a response whose list is non-null is stored and rendered. A null or
     * partial response leaves giftDetail as it was and the page state unchanged.
     */
    void getGiftDetail() {
        if (getGiftDetailTask != null) {
            getGiftDetailTask.cancel(true);
        }
        getGiftDetailTask = new ConnectionManager.GetGiftCouponListTask(new ApiResultClass.MiraGetGiftCouponDetailParams(getContext(), strType, strID)) {
            @Override
            public void onPostExecute(ApiResultClass.MiraGiftCouponListResult result) {
                super.onPostExecute(result);
                if (result != null && result.result != null && result.result.data != null && result.result.data.list != null) {
                    giftDetail = result;
                    setupContent();
                }
            }
        };
        getGiftDetailTask.setProgressBar(pb);
        getGiftDetailTask.execute();
    }

    /**
     * Cancels an earlier text fetch. Only user-started fetches (proceedToButtonClick true) get the
     * progress bar, so the prefetch in onActivityCreated runs silently. The flag is also copied
     * onto the task. On a non-null result the static cache is replaced and, if asked, the reserve
     * click is re-run. A null result ends the flow without an alert.
     */
    void getGiftTextMessage(final boolean proceedToButtonClick) {
        if (mGetReserveGiftTextTask != null) {
            mGetReserveGiftTextTask.cancel(true);
        }
        mGetReserveGiftTextTask = new ConnectionManager.GetReserveGiftTextTask(new
                ApiResultClass.GetReserveGiftTextParams(getContext())) {
            @Override
            public void onPostExecute(ApiResultClass.GetReserveGiftTextResult result) {
                super.onPostExecute(result);
                if (result != null) {
                    mGetReserveGiftTextResult = result;
                    if (proceedToButtonClick) {
                        handleReserveGiftButtonClick();
                    }
                }
            }
        };
        mGetReserveGiftTextTask.proceedToButtonClick = proceedToButtonClick;
        if (proceedToButtonClick) {
            mGetReserveGiftTextTask.setProgressBar(pb);
        }
        mGetReserveGiftTextTask.execute();
    }

    /**
     * The same pattern for the fast-park texts. It reuses GetReserveGiftTextTask with fast-park
     * parameters, so both caches share one result type, and it re-runs handleFastParkRedeemClick
     * instead.
     */
    void getFastParkTextMessage(final boolean proceedToButtonClick) {
        if (mGetFastparkTextTask != null) {
            mGetFastparkTextTask.cancel(true);
        }
        mGetFastparkTextTask = new ConnectionManager.GetReserveGiftTextTask(new
                ApiResultClass.GetReserveFastParkTextParams(getContext())) {
            @Override
            public void onPostExecute(ApiResultClass.GetReserveGiftTextResult result) {
                super.onPostExecute(result);
                if (result != null) {
                    fastParkText = result;
                    if (proceedToButtonClick) {
                        handleFastParkRedeemClick();
                    }
                }
            }
        };
        mGetFastparkTextTask.proceedToButtonClick = proceedToButtonClick;
        if (proceedToButtonClick) {
            mGetFastparkTextTask.setProgressBar(pb);
        }
        mGetFastparkTextTask.execute();
    }

    /**
     * Inflates the fast-park form without a parent, binds its inputs, labels and the two buttons,
     * then adds it to llBulkItems. The points line uses the bonus-points wording here. The final
     * setup waits for the fast-park status: it starts at once if the status is cached, and
     * otherwise runs after getFastParkStatus returns.
     */
    void inflateFastParkInputLayout(final ApiResultClass.MiraGiftCouponListResultDataListItem item) {
        View parent = LayoutInflater.from(getContext()).inflate(R.layout.layout_fastpark_detail_input, null);
        llFastParkInput = parent.findViewById(R.id.ll_fast_park_input);
        etFastParkCarPlate = parent.findViewById(R.id.et_fastpark_plate);
        etFastParkPhone = parent.findViewById(R.id.et_fastpark_phone);
        etFastParkCarPlate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Forces car plates to upper case. setText fires this watcher again, but the
                // second pass finds the text already upper case and stops, so there is no loop:
                // "ab12" becomes "AB12" and the cursor moves to the end.
                String str = editable.toString();
                if (!str.equals(str.toUpperCase())) {
                    str = str.toUpperCase();
                    etFastParkCarPlate.setText(str);
                    etFastParkCarPlate.setSelection(etFastParkCarPlate.getText().length());
                }
            }
        });
        ((TextView) parent.findViewById(R.id.tv_fastpark_plate_label)).setText(Language.getString("fast_park_car_plate", getContext()));
        ((TextView) parent.findViewById(R.id.tv_fastpark_phone_label)).setText(Language.getString("fast_park_phone", getContext()));
        ((TextView) parent.findViewById(R.id.tv_fastpark_remember_me)).setText(Language.getString("fast_park_remember_me", getContext()));
        ((TextView) parent.findViewById(R.id.tv_fastpark_save)).setText(Language.getString("fast_park_save_info", getContext()));
        ((TextView) parent.findViewById(R.id.tv_fastpark_redeem)).setText(Language.getString("fast_park_save_redeem", getContext()));
        // The unavailable message stays hidden until setupFastParkIfRememberMeSelected learns the
        // service period is over.
        tvFastParkUnavailableMsg = parent.findViewById(R.id.tv_fastpark_unavailable_msg);
        tvFastParkUnavailableMsg.setVisibility(View.GONE);
        ivFastParkRememberMe = parent.findViewById(R.id.iv_fastpark_remember_me);

        // tvRedeem now points at the form's button instead of a programmatic row. It gets the same
        // tag and shared listener, so taps go through handleFastParkRedeemClick.
        tvRedeem = parent.findViewById(R.id.tv_fastpark_redeem);
        tvRedeem.setTag(item);
        tvRedeem.setOnClickListener(redeemButtonClickListener);

        ((TextView) parent.findViewById(R.id.tv_fastpark_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button needs an active member and valid input, then calls saveUserInfo.
                // If fastParkText has not loaded yet, a non-member or inactive member gets no
                // alert and the tap is simply ignored.
                if (ApiDataManager.getMemberInfo() == null) {
                    //not a member - cannot redeem
                    if (fastParkText != null) {
                        Utility.showAlert(getContext(), null, fastParkText.nonMemberMsg,
                                Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }, null, false);
                    }
                    return;
                } else if (ApiDataManager.getMemberInfo() != null && !ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
                    //inactive member - cannot redeem
                    if (fastParkText != null) {
                        Utility.showAlert(getContext(), null, fastParkText.nonMemberMsg,
                                Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }, null, false);
                    }
                    return;
                }
                // A true result means an input alert is already showing, so nothing is saved.
                if (isFastParkInputValid()) {
                    return;
                }

                //valid member - save fast park info
                saveUserInfo();
            }
        });

        // The divider lines used by the redeem row are hidden because the form draws its own.
        llBulkItems.addView(parent);
        ivBulkDivideLine.setVisibility(View.GONE);
        ivBulkDivideLineTop.setVisibility(View.GONE);

        // The points line is shown only when getRedemptionPoint() is positive, and it displays the
        // raw redemptionPt string.
        if (giftDetail.result.data.list.get(0).getRedemptionPoint() > 0) {
            tvPointPerItem.setVisibility(View.VISIBLE);
            tvPointPerItem.setText(String.format(Language.getString("bonus_point_value", getContext()), giftDetail.result.data.list.get(0).redemptionPt));
        } else {
            tvPointPerItem.setVisibility(View.GONE);
        }
        // Fast-park pages never show the shop name, whatever the earlier shop lookup decided.
        tvShopName.setVisibility(View.GONE);

        // Without a cached status the form keeps its layout defaults until the status request
        // returns.
        if (MiraApplication.mFastParkStatusResult == null) {
            getFastParkStatus();
        } else {
            setupFastParkIfRememberMeSelected();
        }
    }

    /**
     * Applies the cached fast-park status to the form; it returns without changes if no status is
     * cached. It shows the form and fills in remembered details. Then it either shows the
     * service-period message in place of the redeem button or styles the button by quota
     * availability.
     */
    void setupFastParkIfRememberMeSelected() {
        if (MiraApplication.mFastParkStatusResult == null) {
            return;
        }
        llFastParkInput.setVisibility(View.VISIBLE);
        tvFastParkUnavailableMsg.setVisibility(View.GONE);
        // Child 0 is the inflated form, since llBulkItems was emptied just before it was added.
        if (llBulkItems != null && llBulkItems.getChildCount() > 0) {
            llBulkItems.getChildAt(0).setVisibility(View.VISIBLE);
        }
        // The listener is set again because the no-quota branch below removes it; a later call
        // with quota available restores it.
        tvRedeem.setOnClickListener(redeemButtonClickListener);

        //fill in remembered input
        if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive()
                && MiraApplication.mFastParkStatusResult.member != null && MiraApplication.mFastParkStatusResult.member.remember_me) {
            // Remembered details are filled only for an active member whose status has remember_me
            // set. The plate is upper-cased with the English locale so the result does not depend
            // on the device locale. A missing value throws and the catch leaves the fields
            // unchanged.
            try {
                etFastParkCarPlate.setText(MiraApplication.mFastParkStatusResult.member.car_plate_name.toUpperCase(Locale.ENGLISH));
                etFastParkPhone.setText(MiraApplication.mFastParkStatusResult.member.contact_phone);
                ivFastParkRememberMe.setImageResource(R.drawable.icn_tick);
            } catch (Exception e) {
            }
        }

        tvFastParkUnavailableMsg.setVisibility(View.GONE);
        // The form is switched to its closed state only when the service period is over and a
        // non-empty message exists to show; an out-of-period status without a message falls
        // through to the normal branch.
        if (!MiraApplication.mFastParkStatusResult.is_within_service_period && MiraApplication.mFastParkStatusResult.errorMsg != null && MiraApplication.mFastParkStatusResult.errorMsg.length() > 0) {
            tvFastParkUnavailableMsg.setVisibility(View.VISIBLE);
            tvRedeem.setVisibility(View.GONE);
            // iv_divide_line_btm is looked up inside llBulkItems, so it must exist in the inflated
            // form layout.
            llBulkItems.findViewById(R.id.iv_divide_line_btm).setVisibility(View.GONE);
            tvFastParkUnavailableMsg.setText(MiraApplication.mFastParkStatusResult.errorMsg);
            return;
        } else {
            tvRedeem.setVisibility(View.VISIBLE);
            tvFastParkUnavailableMsg.setVisibility(View.GONE);
            llBulkItems.findViewById(R.id.iv_divide_line_btm).setVisibility(View.VISIBLE);
            // Both the user quota and the overall quota must be available for the button to look
            // active: 4 dp left and bottom padding scaled by density, accent color and the next
            // arrow.
            if (MiraApplication.mFastParkStatusResult.is_user_quote_available && MiraApplication.mFastParkStatusResult.is_quota_available) {
                tvRedeem.setPadding((int) (4 * Configure.SCREEN_DENSITY), 0, 0, (int) (4 * Configure.SCREEN_DENSITY));
                tvRedeem.setTextColor(getResources().getColor(R.color.accent));
                tvRedeem.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_next, 0);
            } else {
                // With no quota left the inputs are disabled and the redeem button becomes a plain
                // black label showing the status errorMsg, with no listener, so taps do nothing.
                ivFastParkRememberMe.setOnClickListener(null);
                etFastParkCarPlate.setEnabled(false);
                etFastParkPhone.setEnabled(false);

                tvRedeem.setText(MiraApplication.mFastParkStatusResult.errorMsg);
                tvRedeem.setPadding(0, 0, 0, 0);
                tvRedeem.setOnClickListener(null);
                tvRedeem.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tvRedeem.setTextColor(getResources().getColor(R.color.mira_black));
            }
        }
    }

    /**
     * Returns true when input is missing or wrong, after showing a one-button alert; returns false
     * when both fields pass. The plate must be non-blank after trimming. The phone, also trimmed,
     * must have at least 8 characters and pass Utility.isValidMobileHK: a 7-character "1234567"
     * fails the length test before the validator runs.
     */
    boolean isFastParkInputValid() {
        if (etFastParkCarPlate.getText().toString().trim().length() == 0) {
            Utility.showAlert(getContext(), null, Language.getString("fast_park_missing_carplate_msg", getContext()),
                    Language.getString("confirm", getContext()), null, null, null, true
            );
            return true;
        } else if (etFastParkPhone.getText().toString().trim().length() < 8 || !Utility.isValidMobileHK(etFastParkPhone.getText().toString().trim())) {
            Utility.showAlert(getContext(), null, Language.getString("fast_park_missing_phone_msg", getContext()),
                    Language.getString("confirm", getContext()), null, null, null, true
            );
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the fast-park reservation for the first list item. It needs member info, which
     * handleFastParkRedeemClick checked before showing the confirm dialog. The name is built as
     * last name, a space, then first name, and the plate and phone are trimmed. The boolean
     * argument is always true.
     */
    void doFastParkReservation() {
        if (mGravitasPostFastPark != null) {
            mGravitasPostFastPark.cancel(true);
        }
        String lang = Language.getLanguage(getContext());
        String authKey = Preferences.getAuthKey(getContext());
        String gid = giftDetail.result.data.list.get(0).id;
        String memberid = ApiDataManager.getMemberInfo().result.data.memberID;
        String memberno = ApiDataManager.getMemberInfo().result.data.memberno;
        String nick = ApiDataManager.getMemberInfo().result.data.lastname + " " + ApiDataManager.getMemberInfo().result.data.firstname;

        String carPlate = etFastParkCarPlate.getText().toString().trim();
        String phone = etFastParkPhone.getText().toString().trim();

        ApiResultClass.GravitasPostFastParkParams params = new ApiResultClass.GravitasPostFastParkParams(lang, authKey, memberid, gid, true,
                memberno, nick, carPlate, phone);

        mGravitasPostFastPark = new ConnectionManager.GravitasPostFastParkTask(params) {
            @Override
            public void onPostExecute(ApiResultClass.FastParkStatusResult result) {
                super.onPostExecute(result);
                // status is a field of the task read after super.onPostExecute. On success the
                // template gets redemptionPt as an int, keeping the raw template if that fails.
                // Confirming pops this page and pushes ReservedFastParkDetailFragment with the
                // same id and title.
                if (status && result != null) {
                    String msg = fastParkText.successMsg;
                    try {
                        msg = String.format(fastParkText.successMsg, Integer.parseInt(itemToReserve.redemptionPt));
                    } catch (Exception e) {
                    }
                    Utility.showAlert(getContext(), null, msg, Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Bundle bundle = new Bundle();
                            bundle.putString("id", strID);
                            bundle.putString("title", strTitle);
                            popThisFragment();
                            pushFragment(ReservedFastParkDetailFragment.newInstance(bundle));
                        }
                    }, null, false);
                } else if (result != null && !result.status && result.errorMsg != null && result.errorMsg.length() > 0) {
                    // A failed response that carries a message shows that message in a plain alert
                    // and leaves the page open.
                    Utility.showAlert(getContext(), null, result.errorMsg,
                            Language.getString("confirm", getContext()), null, null, null, true);
                } else {
                    // Any other outcome, such as a null result, is treated as a connection
                    // failure: after the alert the page is closed with a back press.
                    Utility.showAlert(getContext(), null,
                            Language.getString("no_internet", getContext()), Language.getString("ok", getContext()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            }, null, false
                    );
                }
            }
        };
        mGravitasPostFastPark.setProgressBar(pb);
        mGravitasPostFastPark.exec();
    }

    /**
     * Refreshes the member profile with pb as progress bar. A null, unsuccessful or empty response
     * logs the member out and clears the cached info. Otherwise the cache is replaced and the
     * points label updated.
     */
    public void getMemberProfile() {
        if (mGetMemberProfileTask != null) {
            mGetMemberProfileTask.cancel(true);
        }
        mGetMemberProfileTask = new ConnectionManager.GetMemberProfileTask(new ApiResultClass.MiraGetMemberProfileParams(getContext()), getContext()) {
            @Override
            public void onPostExecute(ApiResultClass.MiraMemberResult result) {
                super.onPostExecute(result);

                if (result == null || !result.success || result.result == null) {
                    doMemberLogout();
                    ApiDataManager.setMemberInfo(null);

                } else {
                    ApiDataManager.setMemberInfo(result);
                    tvMyPoint.setText(ApiDataManager.getMemberInfo().result.data.points);
                }

            }
        };
        mGetMemberProfileTask.setProgressBar(pb);
        mGetMemberProfileTask.execute();
    }

    /**
     * Redeems the item for strID as HCoins. On success it formats successHCoinsMsg with
     * redemptionPt, refreshes the profile so the points label is up to date, and shows the
     * message. A failure without a message shows nothing and leaves itemToReserve set.
     */
    void doRedeemHCoins() {
        if (mRedeemHCoinsTask != null) {
            mRedeemHCoinsTask.cancel(true);
        }
        mRedeemHCoinsTask = new ConnectionManager.RedeemHCoinsTask(new ApiResultClass.MiraRedeemHCoinsParams(getContext(), strID)) {
            @Override
            public void onPostExecute(ApiResultClass.MiraRedeemHCoinsResultItem result) {
                super.onPostExecute(result);
                if (result != null && result.success) {
                    String msg = mGetReserveGiftTextResult.successHCoinsMsg;
                    try {
                        msg = String.format(mGetReserveGiftTextResult.successHCoinsMsg, Integer.parseInt(itemToReserve.redemptionPt));
                    } catch (Exception e) {
                    }
                    getMemberProfile();
                    Utility.showAlert(getContext(), null, msg,
                            Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    itemToReserve = null;
                                }
                            }, null, false);
                } else if (result != null && result.msg != null && result.msg.length() > 0) {
                    // The server error code defaults to 0 when absent, and any code outside the
                    // listed five takes the plain OK alert below.
                    Integer errorCode = 0;
                    if (result.result.data.error != null) {
                        errorCode = result.result.data.error;
                    }
                    // These five codes get a dialog whose "set" button opens
                    // EditMemberProfileFragment through proceedToSettingsAfterRedeemFail; "cancel"
                    // only clears the item.
                    if (errorCode == 3000 || errorCode == 6000 || errorCode == 6001 || errorCode == 407 || errorCode == 409) {
                        Utility.showAlert(getContext(), null, result.msg,
                                Language.getString("set", getContext()), Language.getString("cancel", getContext()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        proceedToSettingsAfterRedeemFail();
                                        itemToReserve = null;
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        itemToReserve = null;
                                    }
                                }, false);
                    } else {
                        // Other failures show the server message with OK and forget the chosen
                        // item.
                        Utility.showAlert(getContext(), null, result.msg,
                                Language.getString("ok", getContext()), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        itemToReserve = null;
                                    }
                                }, null, false);
                    }
                }

            }
        };
        mRedeemHCoinsTask.setProgressBar(pb);
        mRedeemHCoinsTask.exec();
    }

    /**
     * Reserves the item for strID with the constant type "CG". On success the returned total
     * points (totpt) replace both the cached member points and the label before the message is
     * shown. Confirming that message opens the reserved-gift list.
     */
    void doReservation() {
        if (mReserveGiftTask != null) {
            mReserveGiftTask.cancel(true);
        }
        mReserveGiftTask = new ConnectionManager.ReserveGiftTask(new ApiResultClass.MiraReserveGiftParams(getContext(), strID, "CG")) {
            @Override
            public void onPostExecute(ApiResultClass.MiraReserveGiftResultItem result) {
                super.onPostExecute(result);
                if (result != null && result.success) {
                    // Only an active member's cached points are replaced, so the cache stays in
                    // step with what the top bar shows.
                    if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
                        ApiDataManager.getMemberInfo().result.data.points = result.result.data.totpt;
                    }
                    if (tvMyPoint != null) {
                        tvMyPoint.setText(result.result.data.totpt);
                    }
                    // The template gets redemptionPt as an int; if that fails the unformatted
                    // successMsg is kept.
                    String msg = mGetReserveGiftTextResult.successMsg;
                    try {
                        msg = String.format(mGetReserveGiftTextResult.successMsg, Integer.parseInt(itemToReserve.redemptionPt));
                    } catch (Exception e) {
                    }
                    Utility.showAlert(getContext(), null, msg,
                            Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    proceedToWalletListAfterReservation();
                                    itemToReserve = null;
                                }
                            }, null, false);
                } else if (result != null && result.msg != null && result.msg.length() > 0) {
                    // A failure without a message shows nothing and leaves itemToReserve set.
                    Utility.showAlert(getContext(), null, result.msg,
                            Language.getString("ok", getContext()), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    itemToReserve = null;
                                }
                            }, null, false);
                }

            }
        };
        mReserveGiftTask.setProgressBar(pb);
        mReserveGiftTask.exec();
    }

    void proceedToSettingsAfterRedeemFail() {
        // Opened from the HCoins failure dialog; null arguments mean the profile screen starts
        // with its own defaults.
        pushFragment(EditMemberProfileFragment.newInstance(null));
    }

    void proceedToWalletListAfterReservation() {
        // Opened after a reservation succeeds so the member sees the reserved item in their list.
        pushFragment(ReservedGiftListFragment.newInstance(null));
    }

    /**
     * Saves the member's plate and phone through the same identity fields as
     * doFastParkReservation, but without the auth key or gift id. The remember flag is always
     * true. A successful call shows the returned text in an alert; a failure shows nothing.
     */
    void saveUserInfo() {
        if (mGravitasSaveFastParkInfoTask != null) {
            mGravitasSaveFastParkInfoTask.cancel(true);
        }
        String lang = Language.getLanguage(getContext());
        String memberid = ApiDataManager.getMemberInfo().result.data.memberID;
        String memberno = ApiDataManager.getMemberInfo().result.data.memberno;
        String nick = ApiDataManager.getMemberInfo().result.data.lastname + " " + ApiDataManager.getMemberInfo().result.data.firstname;

        String carPlate = etFastParkCarPlate.getText().toString().trim();
        String phone = etFastParkPhone.getText().toString().trim();

        ApiResultClass.GravitasSaveFastParkInfoParams params = new ApiResultClass.GravitasSaveFastParkInfoParams(
                lang, memberid, true, memberno, nick, carPlate, phone);
        mGravitasSaveFastParkInfoTask = new ConnectionManager.GravitasSaveFastParkInfoTask(params) {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                if (status && result != null) {
                    Utility.showAlert(getContext(), null, result, Language.getString("confirm", getContext()), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, null, false);
                }
            }
        };
        mGravitasSaveFastParkInfoTask.setProgressBar(pb);
        mGravitasSaveFastParkInfoTask.exec();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The detail is fetched again on every resume, so returning from another screen refreshes
        // stock and state. That is why setupContent clears llBulkItems before adding to it.
        getGiftDetail();
    }

    @Override
    public void onDestroyView() {
        // Cancels the detail, gift-text and fast-park reservation requests so their callbacks do
        // not run against views that are going away.
        if (getGiftDetailTask != null) {
            getGiftDetailTask.cancel(true);
        }
        if (mGetReserveGiftTextTask != null) {
            mGetReserveGiftTextTask.cancel(true);
        }
        if (mGravitasPostFastPark != null) {
            mGravitasPostFastPark.cancel(true);
        }
        // Hides the keyboard opened by the fast-park inputs before the view is torn down.
        Utility.hideSoftKeyboard(getActivity());
        super.onDestroyView();
    }

    private void getFastParkStatus() {
        try {
            // Runs only when no fast-park status is cached. The callback ignores its argument and
            // calls setupFastParkIfRememberMeSelected, which reads
            // MiraApplication.mFastParkStatusResult and returns if that is still null. Without
            // member info, reading memberID throws a NullPointerException, which is caught, so no
            // request is made and the form keeps its layout defaults.
            APIManager.INSTANCE.getFastParkStatus(getContext(), ApiDataManager
                    .getMemberInfo().result.data.memberID)
                    .subscribe(new APIResponseObserver(this, true,
                            new Function1<ApiResultClass.FastParkStatusResult, Unit>() {
                                @Override
                                public Unit invoke(ApiResultClass.FastParkStatusResult result) {
                                    setupFastParkIfRememberMeSelected();
                                    return Unit.INSTANCE;
                                }
                            }
                    ));
        } catch (NullPointerException e) {
            //if error then return
        }
    }
}
