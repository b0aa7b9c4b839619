/*
 * Shows the signed-in member's reserved gifts as a vertical list, with a points header and intro
 * text loaded from the server. setupContent fills the header from the cached member info, then
 * starts the list and intro requests only when their results are not already held. When the list
 * arrives, its callback copies total points and expiry into the shared member info, stores the
 * list and runs setupContent again, which now takes the recycler path. onDestroyView cancels both
 * requests and drops the list, so a recreated view loads it afresh.
 */
package com.dradavex.miraplace.fragment.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MemberExpiryPopUpActivity;
import com.dradavex.miraplace.adapter.WalletListRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;

public class ReservedGiftListFragment extends BaseAutoLogoutTabFragment{
    RecyclerView mRecyclerView;
    WalletListRecyclerViewAdapter mAdapter;

    RelativeLayout rlMyPoints;
    TextView tvLabelMyPoint,tvMyPoint,tvExpiryDate,tvRedeemMore,tvNoItem,tvDesc,tvDesc2;
    ProgressBar pb;

    ArrayList<ApiResultClass.MiraWalletListItem> walletDataList;
    ApiResultClass.GetIntroResult mGetIntroResult;
    public ReservedGiftListFragment(){}
    /**
     * Always gives the fragment an arguments bundle, an empty one when args is null, so later
     * reads of getArguments() need no null check.
     */
    public static BaseControlToolbarFragment newInstance(Bundle args){
        ReservedGiftListFragment fragment = new ReservedGiftListFragment();
        if(args != null)
            fragment.setArguments(args);
        else
            fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_reserved_gift_list;
    }

    @Override
    protected void connectViews(View v) {
        pb = (ProgressBar)v.findViewById(R.id.pb);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);

        rlMyPoints = (RelativeLayout)v.findViewById(R.id.rl_wallet_list_top);
        tvLabelMyPoint = (TextView)v.findViewById(R.id.tv_label_wallet_my_points);
        tvMyPoint = (TextView)v.findViewById(R.id.tv_wallet_my_points);
        tvExpiryDate = (TextView)v.findViewById(R.id.tv_wallet_expiry_date);
        tvRedeemMore = (TextView)v.findViewById(R.id.tv_wallet_redeem_more);
        tvNoItem = (TextView)v.findViewById(R.id.tv_wallet_no_list_item);
        tvDesc = (TextView)v.findViewById(R.id.tv_wallet_desc);
        tvDesc2 = (TextView)v.findViewById(R.id.tv_wallet_desc2);

        // Both description labels and the no-item label start hidden; setupRecyclerView later
        // shows either the intro or the no-item text, depending on whether the list has entries.
        tvDesc2.setVisibility(View.GONE);

        tvNoItem.setVisibility(View.GONE);
        tvDesc.setVisibility(View.GONE);

        // "Reserve more" pushes the full gift list on top of this screen, so going back returns
        // here.
        tvRedeemMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(GiftListFragment.newInstance(null));
            }
        });
    }

    @Override
    protected void setTextLang() {
        tvLabelMyPoint.setText(Language.getString("gift_my_points",getContext()));

        tvRedeemMore.setText(Language.getString("reserve_more",getContext()) + " >");
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_reserved_gift_list",getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupContent();
    }

    /**
     * Runs from onActivityCreated and again from the list callback. On the second run
     * walletDataList is set, so it fills the recycler instead of fetching again. If the intro has
     * still not arrived, getIntro cancels the pending intro request and starts a new one.
     */
    void setupContent(){
        setupTopContent();
        if(walletDataList == null)
            getGiftList();
        else
            setupRecyclerView();

        if(mGetIntroResult == null)
            getIntro();
    }

    void setupTopContent(){

        Calendar cal = Calendar.getInstance();

        // The header is filled only for an active member; with no member info or an inactive
        // status the whole points block is hidden.
        if(ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive()){
            tvMyPoint.setText(ApiDataManager.getMemberInfo().result.data.points);

            // Any exception while building the underlined expiry link is swallowed, leaving the
            // label as laid out.
            try{
                SpannableString content = new SpannableString(Language.getString("member_expiry_date_button", getContext()));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                tvExpiryDate.setText(content);
                tvExpiryDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApiResultClass.MiraMemberData memberData = ApiDataManager.getMemberInfo().result.data;

                        // The popup is started with no extras.
                        Intent i = new Intent(getContext(),MemberExpiryPopUpActivity.class);
                        startActivity(i);
                    }
                });
            }catch (Exception e){}

        }else{
           rlMyPoints.setVisibility(View.GONE);
        }

        cal.set(Calendar.DATE,1);
        Utility.convertMillisToDate(cal.getTimeInMillis(),"dd/MM/yyyy");

        // getActualMaximum returns the length of the calendar's month, so in a leap-year February
        // the date moves to the 29th and in April to the 30th.
        cal.set(Calendar.DATE,cal.getActualMaximum(Calendar.DATE));
        Utility.convertMillisToDate(cal.getTimeInMillis(),"dd/MM/yyyy");

        // Only fills the intro once it has loaded; before that the layout text stays.
        if(mGetIntroResult != null)
            tvDesc.setText(mGetIntroResult.wallet_Intro);
    }

    void setupRecyclerView(){
        // A missing or empty list shows the no-item label and hides the intro. The server's
        // no-gift wording is used when the intro has loaded; otherwise the label keeps its current
        // text.
        if(walletDataList == null || walletDataList.size() == 0) {      //if no item
            if(mGetIntroResult != null){
                tvNoItem.setVisibility(View.VISIBLE);
                tvNoItem.setText(mGetIntroResult.wallet_NoGift);
            }

            tvNoItem.setVisibility(View.VISIBLE);
            tvDesc.setVisibility(View.GONE);

            return;
        }

        tvDesc.setVisibility(View.VISIBLE);
        tvNoItem.setVisibility(View.GONE);


        if(mGetIntroResult != null)
            tvDesc.setText(mGetIntroResult.wallet_Intro);


        // The adapter is built once per view with its layout manager; later calls only hand it the
        // new list, and the notify below refreshes either way.
        if(mAdapter == null) {
            mAdapter = new WalletListRecyclerViewAdapter(getContext(), walletDataList, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row's tag holds the gift id as a String. The loop finds the first item
                    // whose id matches, ignoring case, and adds its thumbnail and tag flags; if
                    // nothing matches, the detail screen gets only id, type and isGift.
                    if(v.getTag() != null) {
                        String id = (String) ((v).getTag());
                        Bundle bundle = new Bundle();
                        bundle.putString("id",id);
                        bundle.putString("type", "CG");
                        bundle.putBoolean("isGift", true);
                        for(int i = 0;i<walletDataList.size();i++) {
                            if (id.equalsIgnoreCase(walletDataList.get(i).id)){
                                bundle.putString("image", walletDataList.get(i).thumbURL);
                                bundle.putBoolean("isVIP", false);
                                bundle.putString("normalTag", "");
                                bundle.putString("VIPTag", "");
                                break;
                            }
                        }
                        pushFragment(ReservedGiftDetailFragment.newInstance(bundle));
                    }
                }
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mAdapter);

        }else
            mAdapter.setData(walletDataList);

        mAdapter.notifyDataSetChanged();
    }

    ConnectionManager.GetWalletReservedGiftListTask mGetWalletReservedGiftListTask;

    void getGiftList(){
        // Cancelling the earlier request keeps two callbacks from both writing the list.
        if(mGetWalletReservedGiftListTask != null)
            mGetWalletReservedGiftListTask.cancel(true);

        ApiResultClass.MiraGetWalletListParams mParam = new ApiResultClass.MiraGetWalletListParams(getContext());
        mGetWalletReservedGiftListTask = new ConnectionManager.GetWalletReservedGiftListTask(mParam) {
            @Override
            public void onPostExecute(ApiResultClass.MiraWalletListResult walletListResult){
                super.onPostExecute(walletListResult);

                // Needs both a result and a list; a null either way falls to setupRecyclerView,
                // which shows the empty state.
                if(walletListResult != null && walletListResult.list != null){
                    if(ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive()){
                        // Writes the wallet totals into the shared member info, then redraws the
                        // header so the points shown match the list just received.
                        ApiDataManager.getMemberInfo().result.data.points = walletListResult.totalPoint;
                        ApiDataManager.getMemberInfo().result.data.expiryDT = walletListResult.expiryDT;
                        setupTopContent();
                    }
                    // Must be set before setupContent, or that call would fetch the list again
                    // instead of filling the recycler.
                    walletDataList = walletListResult.list;
                    setupContent();
                }
                else
                    setupRecyclerView();
            }
        };
        mGetWalletReservedGiftListTask.setProgressBar(pb);
        mGetWalletReservedGiftListTask.exec();
    }

    ConnectionManager.GetIntroTask mGetIntroTask;
    void getIntro(){
        if(mGetIntroTask != null)
            mGetIntroTask.cancel(true);

        // The intro request is keyed by the device UDID and the current language, so the texts
        // come back in that language.
        ApiResultClass.GetWalletListIntroParams mParams = new ApiResultClass.GetWalletListIntroParams(Preferences.getUDID(getContext()),Language.getLanguage(getContext()));
        mGetIntroTask = new ConnectionManager.GetIntroTask(mParams){
            @Override
            public void onPostExecute(ApiResultClass.GetIntroResult mGetIntroResult){
                // The parameter hides the field of the same name, so the outer reference is needed
                // to store it. A null result leaves the field null, and the next setupContent
                // requests the intro again.
                if(mGetIntroResult != null && tvDesc != null){
                    ReservedGiftListFragment.this.mGetIntroResult = mGetIntroResult;
                    tvDesc.setText(mGetIntroResult.wallet_Intro);
                    tvNoItem.setText(mGetIntroResult.wallet_NoGift);
                }
            }
        };
        mGetIntroTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Drops the adapter and list so a recreated view builds a new adapter and refetches.
        // Cancelling both requests stops their callbacks from updating views after this point.
        mAdapter = null;
        mRecyclerView = null;

        if(walletDataList != null){
            walletDataList.clear();
            walletDataList = null;
        }

        if(mGetWalletReservedGiftListTask != null)
            mGetWalletReservedGiftListTask.cancel(true);

        if(mGetIntroTask != null)
            mGetIntroTask.cancel(true);

        super.onDestroyView();
    }
}
