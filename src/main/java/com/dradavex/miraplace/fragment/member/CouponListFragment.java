/*
 * Shows the member's gift coupons of type "EC" as an overlapping vertical stack and opens a
 * coupon's detail screen when one is tapped. Every onResume starts two requests. The coupon-list
 * reply is reversed, given shop names and passed to setupContent, while a reserve-gift text is
 * cached in a static field and pushed into the adapter. setupContent builds the adapter, layout
 * manager and OverlapItemDecoration on its first call for a view, and afterwards only swaps the
 * data. onDestroyView cancels both requests and drops the list and adapter, so the next view
 * starts fresh.
 */
package com.dradavex.miraplace.fragment.member;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.adapter.CouponListRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;

import java.util.ArrayList;

public class CouponListFragment extends BaseAutoLogoutTabFragment {
    /**
     * Static, so the last reserve-gift text survives view destruction and new instances, and can
     * be handed to a new adapter before its own request returns.
     */
    static ApiResultClass.GetReserveGiftTextResult mGetReserveGiftTextResult;
    /**
     * Static and cleared after the first display, so the tutorial overlay appears at most once per
     * process rather than once per fragment.
     */
    static boolean showTutorialOverlay = true;

    RecyclerView mRecyclerView;
    ProgressBar pb;
    CouponListRecyclerViewAdapter mAdapter;
    ApiResultClass.MiraGiftCouponListResult couponListResult;
    ArrayList<ApiResultClass.MiraGiftCouponListResultDataListItem> dataList;
    LinearLayout llPullToRedeem;
    TextView tvPullToRedeem;
    ImageView ivOverlay;
    ConnectionManager.GetGiftCouponListTask getCouponTask;
    ConnectionManager.GetReserveGiftTextTask mGetReserveGiftTextTask;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_coupon_list;
    }

    public static BaseControlToolbarFragment newInstance(Bundle args) {
        BaseControlToolbarFragment fragment = new CouponListFragment();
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
        mRecyclerView = rootView.findViewById(R.id.recyclerview);
        llPullToRedeem = rootView.findViewById(R.id.ll_pull_to_redeem);
        tvPullToRedeem = rootView.findViewById(R.id.tv_pull_to_redeem);
        ivOverlay = rootView.findViewById(R.id.iv_overlay);
        ivOverlay.setVisibility(View.GONE);
        llPullToRedeem.setVisibility(View.GONE);
    }

    @Override
    protected void setTextLang(){

    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_coupon_offers", getContext());
    }

    /**
     * Does nothing until a coupon list has arrived. The list is copied in reverse order: server
     * items A, B, C become C, B, A. The reverse layout below puts position 0 (C) at the bottom, so
     * A appears at the top.
     */
    void setupContent(){
        if(couponListResult == null){
            return;
        }

        dataList = new ArrayList<>();

        for(int i = couponListResult.result.data.list.size() - 1; i >= 0; i--){
            dataList.add(couponListResult.result.data.list.get(i));
        }

        for(int i = 0; i < dataList.size(); i++){
            // Items without a tenant code keep whatever namesObj they already had.
            if(dataList.get(i).tenant_code != null && !dataList.get(i).tenant_code.isEmpty()){
                dataList.get(i).namesObj = ApiDataManager.getShopNames(dataList.get(i).tenant_code);
            }
        }

        // The layout manager and decoration are attached only once. Adding OverlapItemDecoration on every
        // refresh would stack the negative offsets.
        if(mAdapter == null){
            mAdapter = new CouponListRecyclerViewAdapter(getContext(), dataList, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag must hold a coupon list item for the cast below; untagged views do
                    // nothing.
                    if(v.getTag() != null){
                        ApiResultClass.MiraGiftCouponListResultDataListItem item = (ApiResultClass.MiraGiftCouponListResultDataListItem) v.getTag();
                        String code = item.id;
                        Bundle args = new Bundle();
                        args.putString("id", code);
                        args.putSerializable("coupon", item);
                        // "EC" matches the coupon type requested in getCouponList.
                        args.putString("type", "EC");
                        args.putString("image", item.thumburl);
                        args.putBoolean("isVIP", item.isVIP());
                        args.putString("normalTag", item.normalLabel);
                        args.putString("VIPTag", item.vipLabel);

                        pushFragment(GiftDetailFragment.newInstance(args), false, true, "GiftDetailFragment");
                    }
                }
            });

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            // Reverse layout puts adapter position 0 at the bottom of the list, which is why the
            // server order was reversed above.
            mLinearLayoutManager.setReverseLayout(true);
            mLinearLayoutManager.setStackFromEnd(true);
            mRecyclerView.setLayoutManager(mLinearLayoutManager);

            // The 40 dp overlap is converted to pixels; at a screen density of 2 this is 80 px.
            OverlapItemDecoration decoration = new OverlapItemDecoration((int)(40 * Configure.SCREEN_DENSITY));
            mRecyclerView.addItemDecoration(decoration);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            // After the first build only the data list is replaced. Because onDestroyView sets
            // mAdapter to null, a recreated view gets a fresh adapter, layout manager and
            // decoration on its new RecyclerView.
            mAdapter.setData(dataList);
        }

        mAdapter.notifyDataSetChanged();
        // Gives the adapter a reference back to this fragment, reassigned on every refresh.
        mAdapter.fragment = this;

        // Seeds the adapter with the cached static text only when it has none, so a newer value
        // set by onResume's task is not replaced.
        if(mAdapter.mGetReserveGiftTextResult == null){
            mAdapter.mGetReserveGiftTextResult = mGetReserveGiftTextResult;
        }

        // Tapping the overlay hides both the image and the pull-to-redeem hint.
        if(showTutorialOverlay){
            ivOverlay.setVisibility(View.VISIBLE);
            llPullToRedeem.setVisibility(View.VISIBLE);
            tvPullToRedeem.setText(Language.getString("pull_to_redeem", getContext()));

            ivOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivOverlay.setVisibility(View.GONE);
                    llPullToRedeem.setVisibility(View.GONE);
                }
            });

            showTutorialOverlay = false;
        }
    }

    void getCouponList(){
        if(getCouponTask != null){
            getCouponTask.cancel(true);
        }

        getCouponTask = new ConnectionManager.GetGiftCouponListTask(new ApiResultClass.MiraGetGiftCouponListParams(getContext(), "EC")){
            @Override
            public void onPostExecute(ApiResultClass.MiraGiftCouponListResult result) {
                super.onPostExecute(result);

                // Only a reply with a complete result.data.list chain is stored; any other reply
                // keeps the previous list on screen.
                if(result != null && result.result != null && result.result.data != null && result.result.data.list != null){
                    couponListResult = result;
                    setupContent();
                }
            }
        };
        getCouponTask.setProgressBar(pb);
        getCouponTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests restart on each resume, so returning from the detail screen reloads the
        // list.
        getCouponList();
        // The static cache is updated even if this fragment has no adapter yet, so the next
        // setupContent can pick it up.
        mGetReserveGiftTextTask = (ConnectionManager.GetReserveGiftTextTask) new ConnectionManager.GetReserveGiftTextTask(new ApiResultClass.GetReserveGiftTextParams(getContext())){
            @Override
            public void onPostExecute(ApiResultClass.GetReserveGiftTextResult result) {
                super.onPostExecute(result);
                if(result != null){
                    mGetReserveGiftTextResult = result;
                    if(mAdapter != null){
                        mAdapter.mGetReserveGiftTextResult = result;
                    }
                }
            }
        }.execute();

        // Redraws existing rows right away with the data already held, before the new replies
        // arrive.
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        if(getCouponTask != null){
            getCouponTask.cancel(true);
        }
        if(mGetReserveGiftTextTask != null){
            mGetReserveGiftTextTask.cancel(true);
        }
        // Clearing the list and adapter ties them to the destroyed view; setupContent will not
        // build again until a new list arrives.
        if(couponListResult != null){
            couponListResult = null;
        }
        if(mAdapter != null){
            mAdapter = null;
        }

        super.onDestroyView();
    }

    // Pulls each item up by the margin so the items overlap, except the last one
    public class OverlapItemDecoration extends RecyclerView.ItemDecoration {
        int margin = 0;
        public OverlapItemDecoration(int margin){
            this.margin = margin;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildAdapterPosition(view); // item position

            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;
            outRect.top = -margin;

            // The last adapter position is the topmost item in the reversed layout, and it keeps a
            // zero top offset so it is not pulled above the list's top edge.
            if(position == parent.getAdapter().getItemCount() - 1){
                outRect.top = 0;
            }
        }
    }
}
