/*
 * Shows a vertical list of offers loaded from the server and opens a detail screen for a tapped
 * offer or for an id left in promoIDFromPush. onActivityCreated calls getPromotionList, and its
 * task hands the result to setupRecyclerView, which merges promotions and shop promotions into one
 * list, feeds the adapter and then calls handlePromoIDFromPush. The task, result and adapter are
 * kept in fields, so a reload replaces the earlier request and reuses the adapter.
 */
package com.dradavex.miraplace.fragment.offers;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.adapter.OfferListRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;

import java.util.ArrayList;

public class SpecialOfferFragment extends BaseTabFragment {
    public static final String TAG = "SpecialOfferFragment";


    /**
     * Kept so that a new load or the view's destruction can cancel the request in flight.
     */
    ConnectionManager.GetPromotionListTask mGetPromotionListTask;
    /**
     * Last result received; setupRecyclerView does nothing while it is null.
     */
    ApiResultClass.PromotionListResult mPromotionListResult;
    RecyclerView recyclerView;

    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment fragment;
        fragment = new SpecialOfferFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        } else {
            // With no Bundle given, an empty one is set, so getArguments returns a Bundle rather
            // than null.
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    ProgressBar pb;

    @Override
    protected void connectViews(View v) {
        pb = v.findViewById(R.id.pb);
        recyclerView = v.findViewById(R.id.recyclerview);
    }

    @Override
    protected int leftButtonRes() {
        return 0;
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_offer", getContext());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_special_offer;
    }

    @Override
    protected void setTextLang() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getPromotionList();
    }

    void getPromotionList() {
        // Cancels any earlier request so only one load is tracked at a time.
        if (mGetPromotionListTask != null) {
            mGetPromotionListTask.cancel(true);
        }
        (mGetPromotionListTask = new ConnectionManager.GetPromotionListTask(
                new ApiResultClass.GetPromotionListParams(Preferences.getUDID(getContext()), Language.getLanguage(getContext()))
        ) {
            @Override
            public void onPostExecute(ApiResultClass.PromotionListResult promotionListResult) {
                super.onPostExecute(promotionListResult);
                // Stored before setupRecyclerView runs, because that method reads the field; a
                // null result leaves the list as it was.
                mPromotionListResult = promotionListResult;
                setupRecyclerView();
            }
        }).setProgressBar(pb);
        mGetPromotionListTask.execute();
    }


    OfferListRecyclerViewAdapter mAdapter;
    ArrayList<ApiResultClass.IdNameAndImageUrlItem> listItems;

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                // The tag must hold the offer id as a String; a tap on a view with no tag does
                // nothing.
                String id = (String) v.getTag();
                Bundle b = new Bundle();
                b.putString("id", id);
                pushFragment(SpecialOfferDetailFragment.newInstance(b));
            }
        }
    };

    void setupRecyclerView() {
        if (mPromotionListResult == null) return;
        // Promotions come first and shop promotions after them, and a null list is skipped; for
        // example, 3 promotions and 2 shop promotions give 5 items.
        listItems = new ArrayList<>();
        if (mPromotionListResult.promotions != null) {
            listItems.addAll(mPromotionListResult.promotions);
        }
        if (mPromotionListResult.shopPromotions != null) {
            listItems.addAll(mPromotionListResult.shopPromotions);
        }

        if (mAdapter == null) {
            mAdapter = new OfferListRecyclerViewAdapter(getContext(), listItems, itemClickListener);
        } else {
            mAdapter.setData(listItems);
        }

        // Tells the adapter how many leading items are promotions; with 3 promotions, items 0 to 2
        // are promotions and the rest are shop promotions.
        if (mPromotionListResult.promotions != null) {
            mAdapter.setLongTypeSize(mPromotionListResult.promotions.size());
        } else {
            mAdapter.setLongTypeSize(0);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Runs after the list is bound, so a pending pushed promotion opens on top of the loaded
        // list.
        handlePromoIDFromPush();
    }

    /**
     * Static, so one pending id is shared by all instances and outlives any one fragment.
     */
    public static String promoIDFromPush;

    /**
     * Opens the detail screen only once the adapter and list exist, then clears the id so that
     * screen opens a single time.
     */
    void handlePromoIDFromPush(){
        if(promoIDFromPush != null){
            if(mAdapter != null){
                if(listItems != null){
                    Bundle b = new Bundle();
                    b.putString("id", promoIDFromPush);
                    pushFragment(SpecialOfferDetailFragment.newInstance(b));
                    promoIDFromPush = null;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // Stops the pending request when the view goes away; clearing the adapter makes the next
        // view build a new one.
        if(mGetPromotionListTask != null){
            mGetPromotionListTask.cancel(true);
        }
        recyclerView = null;
        mAdapter = null;
        super.onDestroyView();
    }
}
