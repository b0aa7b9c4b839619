/*
 * Shows the member's gift and cash-coupon list under three filter tabs (all, gifts, cash coupons),
 * with the member's points and an intro text above the list. When the activity is created, the
 * fast-park status check starts and setupContent renders the header and tabs. Each onResume
 * fetches the "CG" list into giftListResult and calls setupContent again, which rebuilds the rows
 * for the current tab. A separate fast-park flow checks the status and then fetches the "FP" list,
 * whose first item heads the All tab. Tapping a row pushes GiftDetailFragment with a bundle built
 * from that row.
 */
package com.dradavex.miraplace.fragment.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MemberExpiryPopUpActivity;
import com.dradavex.miraplace.adapter.GiftListRecyclerViewAdapter;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.APIResponseObserver;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.member.smartparking.fastpark.FastParkBannerFragment;
import com.dradavex.miraplace.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;

import kotlin.Unit;

public class GiftListFragment extends BaseAutoLogoutTabFragment implements OnClickListener {

    /**
     * Static, so every instance shares it and the chosen tab survives view recreation: 0 is All, 1
     * is Gifts, 2 is Cash coupons.
     */
    static int TAB_POSITION = 0;
    ConnectionManager.GetIntroTask mGetIntroTask;
    LinearLayout llMyPoints;
    TextView tvLabelMyPoint;
    TextView tvMyPoint;

    TextView tvExpiryDate;
    TextView tvDesc;
    TextView tvDesc2;

    RecyclerView mRecyclerView;
    GiftListRecyclerViewAdapter mAdapter;
    ConnectionManager.GetGiftCouponListTask getGiftTask;
    TextView tvTabAll;
    TextView tvTabCoupon;
    TextView tvTabGift;
    ImageView ivTabAllShader;
    ImageView ivTabCouponShader;
    ImageView ivTabGiftShaderLeft;
    ImageView ivTabGiftShaderRight;
    ProgressBar pb;
    /**
     * Rows on screen, refilled in place by the showTab methods and handed to the adapter; cleared
     * and set to null in onDestroyView.
     */
    ArrayList<ApiResultClass.MiraGiftCouponListResultDataListItem> dataList;
    ApiResultClass.GetIntroResult mGetIntroResult;
    /**
     * Last "CG" response that passed the null checks; until one arrives, every showTab method
     * returns early and the list stays empty.
     */
    ApiResultClass.MiraGiftCouponListResult giftListResult;
    /**
     * First item of the "FP" response; only showTabAll puts it in the list, always at index 0.
     */
    ApiResultClass.MiraGiftCouponListResultDataListItem fastParkResult;
    ConnectionManager.GetGiftCouponListTask getFastParkTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getFastParkStatus();
        setupContent();
    }

    /**
     * Always gives the fragment a non-null argument bundle, using an empty one when null is
     * passed.
     */
    public static BaseControlToolbarFragment newInstance(Bundle argument) {

        BaseControlToolbarFragment fragment = new GiftListFragment();

        if (argument != null)
            fragment.setArguments(argument);
        else
            fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_gift_redemption;
    }

    @Override
    protected void connectViews(View view) {
        pb = view.findViewById(R.id.pb);
        mRecyclerView = view.findViewById(R.id.recyclerview);
        llMyPoints = view.findViewById(R.id.ll_gift_list_my_points);
        tvLabelMyPoint = view.findViewById(R.id.tv_label_gift_my_points);
        tvMyPoint = view.findViewById(R.id.tv_gift_my_points);
        tvExpiryDate = view.findViewById(R.id.tv_gift_expiry_date);
        tvDesc = view.findViewById(R.id.tv_gift_desc);
        tvDesc2 = view.findViewById(R.id.tv_gift_desc2);
        tvTabAll = view.findViewById(R.id.tv_gift_tab_all);
        tvTabGift = view.findViewById(R.id.tv_gift_tab_gift);
        tvTabCoupon = view.findViewById(R.id.tv_gift_tab_coupon);
        ivTabAllShader = view.findViewById(R.id.iv_gift_tab_all_shader);
        ivTabGiftShaderLeft = view.findViewById(R.id.iv_gift_tab_gift_shader);
        ivTabGiftShaderRight = view.findViewById(R.id.iv_gift_tab_coupon_shader2);
        ivTabCouponShader = view.findViewById(R.id.iv_gift_tab_coupon_shader);
        tvTabCoupon.setOnClickListener(this);
        tvTabAll.setOnClickListener(this);
        tvTabGift.setOnClickListener(this);
    }

    @Override
    protected void setTextLang() {
        tvLabelMyPoint.setText(Language.getString("gift_my_points", getContext()));

        tvTabAll.setText(Language.getString("gift_tab_all", getContext()));
        tvTabGift.setText(Language.getString("gift_tab_gifts", getContext()));
        tvTabCoupon.setText(Language.getString("gift_tab_cash_coupon", getContext()));
    }

    @Override
    protected String toolbarTitle() {

        return Language.getString("title_gift_list", getContext());
    }

    /**
     * Runs both at activity creation and after each gift-list load. The intro is fetched only
     * while none is cached, so reloads don't refetch it. Before the list arrives, setupTabView
     * only updates the tab visuals.
     */
    void setupContent() {
        setupTopContent();

        if (mGetIntroResult == null) {
            getIntro();
        }
        setupTabView();
    }


    /**
     * Points and the underlined expiry link show only when member info exists and its status is
     * active; otherwise the whole points row is hidden. Intro text is reapplied from the cached
     * result so a reload keeps it.
     */
    void setupTopContent() {
        Calendar calendar = Calendar.getInstance();

        if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
            tvMyPoint.setText(ApiDataManager.getMemberInfo().result.data.points);

            // If building the underlined link throws, the exception is dropped: points stay shown
            // and the link has no text or click handler.
            try {
                SpannableString content = new SpannableString(Language.getString("member_expiry_date_button", getContext()));

                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                tvExpiryDate.setText(content);
                tvExpiryDate.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final ApiResultClass.MiraMemberData data = ApiDataManager.getMemberInfo().result.data;
                                Intent intent = new Intent(getContext(), MemberExpiryPopUpActivity.class);
                                startActivity(intent);
                            }
                        }
                );
            } catch (Exception e) {
            }
        } else {
            llMyPoints.setVisibility(View.GONE);
        }

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Utility.convertMillisToDate(calendar.getTimeInMillis(), "dd/MM/yyyy");
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Utility.convertMillisToDate(calendar.getTimeInMillis(), "dd/MM/yyyy");
        // Null until getIntro's callback stores a result; that callback also sets these views
        // directly.
        if (mGetIntroResult != null) {
            tvDesc.setText(mGetIntroResult.text);
            tvDesc2.setText(mGetIntroResult.period);
        }
    }

    /**
     * The selected tab's text is marked selected and its own shader hidden, while neighbouring
     * shaders are toggled. Example: with TAB_POSITION 1, Gifts is selected, the All and Coupon
     * shaders are visible and both gift shaders are hidden. Then it fills the list for that tab.
     */
    void setupTabView() {
        if(TAB_POSITION == 0){
            tvTabCoupon.setSelected(false);
            tvTabGift.setSelected(false);

            ivTabCouponShader.setVisibility(View.INVISIBLE);
            ivTabGiftShaderLeft.setVisibility(View.VISIBLE);
            ivTabGiftShaderRight.setVisibility(View.INVISIBLE);

            tvTabAll.setSelected(true);
            ivTabAllShader.setVisibility(View.INVISIBLE);
            showTabAll();
        } else if(TAB_POSITION == 1){
            tvTabAll.setSelected(false);
            tvTabCoupon.setSelected(false);

            ivTabAllShader.setVisibility(View.VISIBLE);
            ivTabCouponShader.setVisibility(View.VISIBLE);

            tvTabGift.setSelected(true);
            ivTabGiftShaderLeft.setVisibility(View.INVISIBLE);
            ivTabGiftShaderRight.setVisibility(View.INVISIBLE);
            showTabGift();
        } else {
            tvTabAll.setSelected(false);
            tvTabGift.setSelected(false);

            ivTabAllShader.setVisibility(View.INVISIBLE);
            ivTabGiftShaderLeft.setVisibility(View.INVISIBLE);
            ivTabGiftShaderRight.setVisibility(View.VISIBLE);

            tvTabCoupon.setSelected(true);
            ivTabCouponShader.setVisibility(View.INVISIBLE);
            showTabCoupon();
        }
    }

    /**
     * Unfiltered view: the fast-park item first, if any, then every "CG" item. Example: a
     * fast-park item plus 3 gifts and coupons gives 4 rows, the fast-park one at index 0.
     */
    void showTabAll(){
        if(null == giftListResult){
            return;
        }

        if(dataList != null){
            dataList.clear();
        } else {
            dataList = new ArrayList<>();
        }

        if(fastParkResult != null){
            dataList.add(fastParkResult);
        }
        dataList.addAll(giftListResult.result.data.list);
        setupRecyclerView();

    }

    void showTabGift(){
        if(null == giftListResult){
            return;
        }

        if(dataList != null){
            dataList.clear();
        } else {
            dataList = new ArrayList<>();
        }

        // Keeps items whose ttype is "G" in any case; items with another or a null ttype are
        // skipped.
        for(int i=0; i<giftListResult.result.data.list.size(); i++){
            if("G".equalsIgnoreCase(giftListResult.result.data.list.get(i).ttype)){
                dataList.add(giftListResult.result.data.list.get(i));
            }
        }
        setupRecyclerView();
    }

    void showTabCoupon(){
        if(null == giftListResult){
            return;
        }
        if(dataList != null){
            dataList.clear();
        } else {
            dataList = new ArrayList<>();
        }

        // Same filter as showTabGift, but keeping ttype "C".
        for(int i=0; i<giftListResult.result.data.list.size(); i++){
            if("C".equalsIgnoreCase(giftListResult.result.data.list.get(i).ttype)){
                dataList.add(giftListResult.result.data.list.get(i));
            }
        }
        setupRecyclerView();
    }

    /**
     * Attaches shop names to every row with a non-empty tenant_code. The first call after view
     * creation builds the adapter and vertical layout manager; later calls pass the list through
     * setData. Both paths end with a full notifyDataSetChanged.
     */
    void setupRecyclerView() {
        for (int i=0; i<dataList.size(); i++) {
            if (dataList.get(i).tenant_code != null && !dataList.get(i).tenant_code.isEmpty()) {
                dataList.get(i).namesObj = ApiDataManager.getShopNames(dataList.get(i).tenant_code);
            }
        }
        if (mAdapter == null) {

            mAdapter = new GiftListRecyclerViewAdapter(getContext(), dataList, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's tag holds its item id. The clicked item is the first row whose id
                    // matches it, ignoring case, or row 0 if none does.
                    if (v.getTag() != null) {
                        String id = (String) v.getTag();
                        Bundle bundle = new Bundle();

                        bundle.putString("id", id);
                        ApiResultClass.MiraGiftCouponListResultDataListItem clickedItem = dataList.get(0);
                        for (ApiResultClass.MiraGiftCouponListResultDataListItem p:dataList) {
                            if(p.id.equalsIgnoreCase(id)){
                                clickedItem = p;
                                break;
                            }
                        }
                        // Fast-park handling applies only in the All tab, since only showTabAll
                        // adds that row. The title is read from row 0, where showTabAll places it.
                        // Every other click is sent as type "CG".
                        if(TAB_POSITION == 0 && clickedItem.ttype.equalsIgnoreCase("FP")){
                            bundle.putString("type", "FP");
                            bundle.putString("title", dataList.get(0).name);
                            Flurry.logClickEvent("Fast Park", "FastParkInList");
                        } else {
                            bundle.putString("type", "CG");
                        }
                        bundle.putBoolean("isGift", true);
                        // The image is the thumburl of the first row whose id matches the tag,
                        // ignoring case; with no match the bundle gets no image.
                        for(int i=0; i<dataList.size(); i++){
                            if(id.equalsIgnoreCase(dataList.get(i).id)){
                                bundle.putString("image", dataList.get(i).thumburl);
                                break;
                            }
                        }
                        bundle.putBoolean("isVIP", clickedItem.isVIP());
                        bundle.putString("normalTag", clickedItem.normalLabel);
                        bundle.putString("VIPTag", clickedItem.vipLabel);

                        pushFragment(GiftDetailFragment.newInstance(bundle));
                    }
                }
            });
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(dataList);
        }
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Cancels any running request first, so only the latest response is applied. The task drives
     * the progress bar pb. A response is kept only if result, data and list are all non-null;
     * otherwise the previous giftListResult and the screen stay as they were.
     */
    void getGiftList() {

        if (getGiftTask != null)
            getGiftTask.cancel(true);

        getGiftTask = new ConnectionManager.GetGiftCouponListTask(new ApiResultClass.MiraGetGiftCouponListParams(getContext(), "CG")) {

            @Override
            public void onPostExecute(ApiResultClass.MiraGiftCouponListResult result) {
                super.onPostExecute(result);

                if (result != null && result.result != null && result.result.data != null && result.result.data.list != null) {
                    giftListResult = result;
                    setupContent();
                }
            }

        };

        getGiftTask.setProgressBar(pb);
        getGiftTask.execute();
    }

    /**
     * Sends the device UDID and current language. The tvDesc check skips the update when the views
     * aren't bound. The result is cached so setupTopContent can reapply it after later loads.
     */
    void getIntro() {
        if (mGetIntroTask != null)
            mGetIntroTask.cancel(true);

        mGetIntroTask = new ConnectionManager.GetIntroTask(new ApiResultClass.GetGiftListIntroParams(Preferences.getUDID(getContext()), Language.getLanguage(getContext()))) {

            @Override
            public void onPostExecute(ApiResultClass.GetIntroResult result) {
                if (result != null && tvDesc != null) {
                    mGetIntroResult = result;
                    tvDesc.setText(result.text);
                    tvDesc2.setText(result.period);
                }
            }

        };

        mGetIntroTask.execute();
    }
    /**
     * When fast park is active, the "FP" item is fetched next. Otherwise the All tab is rebuilt,
     * but only if it is showing and both the adapter and the gift list already exist. The lambda
     * must return Unit.INSTANCE to satisfy the Kotlin callback type.
     */
    private void getFastParkStatus(){
        APIManager.INSTANCE.getFastParkStatus(getContext(),"")
                .subscribe(new APIResponseObserver<ApiResultClass.FastParkStatusResult>(this, true, result -> {
                    if (result.fast_park_status){
                        getFastParkInfo();
                    } else {
                        if(TAB_POSITION == 0 && mAdapter != null && giftListResult != null) {
                            setupTabView();
                        }
                    }
                    return Unit.INSTANCE;
                }));
    }

    /**
     * Stores the first "FP" item and passes it to FastParkBannerFragment. It redraws the All tab
     * at once only if that tab is already built; otherwise the next showTabAll picks it up. An
     * empty or incomplete response leaves fastParkResult unchanged.
     */
    void getFastParkInfo() {

        if (getFastParkTask != null)
            getFastParkTask.cancel(true);

        getFastParkTask = new ConnectionManager.GetGiftCouponListTask(new ApiResultClass.MiraGetGiftCouponListParams(getContext(), "FP")) {

            @Override
            public void onPostExecute(ApiResultClass.MiraGiftCouponListResult result) {
                super.onPostExecute(result);

                if (result != null && result.result != null && result.result.data != null && result.result.data.list != null && result.result.data.list.size() > 0) {
                    fastParkResult = result.result.data.list.get(0);
                    FastParkBannerFragment.setFastParkCoupon(fastParkResult);
                    if(TAB_POSITION == 0 && mAdapter != null && giftListResult != null) {
                        setupTabView();
                    }
                }
            }

        };

        getFastParkTask.execute();
    }

    /**
     * Reloading on every resume refreshes the list and, through setupContent, the points header,
     * for example after returning from a detail screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        getGiftList();
    }

    /**
     * Dropping the adapter and RecyclerView makes the next setupRecyclerView take its creation
     * branch and bind the new view. dataList is set to null, so the next showTab call allocates a
     * fresh list.
     */
    @Override
    public void onDestroyView() {

        if (getGiftTask != null)
            getGiftTask.cancel(true);

        mAdapter = null;

        mRecyclerView = null;

        if (dataList != null)
            dataList.clear();

        dataList = null;

        super.onDestroyView();
    }

    /**
     * Tapping the tab that is already selected returns at once without rebuilding. Any other tab
     * updates the shared TAB_POSITION and re-renders.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_gift_tab_all:
                if(TAB_POSITION == 0){
                    return;
                }
                TAB_POSITION = 0;
                setupTabView();
                break;
            case R.id.tv_gift_tab_gift:
                if(TAB_POSITION == 1){
                    return;
                }
                TAB_POSITION = 1;
                setupTabView();
                break;
            case R.id.tv_gift_tab_coupon:
                if(TAB_POSITION == 2){
                    return;
                }
                TAB_POSITION = 2;
                setupTabView();
                break;
        }
    }
}
