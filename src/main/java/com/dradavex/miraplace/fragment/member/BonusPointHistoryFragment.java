/*
 * Shows the member's bonus point records in a list and fetches further pages as the user scrolls.
 * onResume calls getBonusPointHistory, which requests records after the seq of the last loaded
 * item, or with an empty seq for the first page. The task's onPostExecute either replaces the
 * list, marks the end of data, or appends a page. setupContent builds the adapter and attaches an
 * EndlessRecyclerOnScrollListener whose onLoadMore calls getBonusPointHistory again, and each new
 * request cancels the previous task.
 */
package com.dradavex.miraplace.fragment.member;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.adapter.BonusPointRecordRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;

import java.util.ArrayList;

public class BonusPointHistoryFragment extends BaseAutoLogoutTabFragment {
    RecyclerView mRecyclerView;
    ConnectionManager.GetBonusPointRecordTask mGetBonusPointRecordTask;
    ProgressBar progressBar;
    BonusPointRecordRecyclerViewAdapter mAdapter;
    /**
     * Loaded records in display order; the seq of its last item is the cursor sent with the next
     * request.
     */
    ArrayList<ApiResultClass.MiraBonusPointRecordResultDataItem> alData;
    EndlessRecyclerOnScrollListener scrollListener;

    public static BaseControlToolbarFragment newInstance(Bundle oBundle) {
        BaseControlToolbarFragment oFragment = new BonusPointHistoryFragment();
        if (oBundle != null) {
            oFragment.setArguments(oBundle);
        } else {
            oFragment.setArguments(new Bundle());
        }
        return oFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_bonus_point_history;
    }


    @Override
    protected void connectViews(View rootView) {
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
    }

    @Override
    protected void setTextLang() {

    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_bonus_point_record", getContext());
    }

    /**
     * Does nothing while alData is empty, so an empty first response leaves the list without an
     * adapter. Each call creates a new layout manager and scroll listener, which resets the
     * listener's page counter and previousTotal.
     */
    void setupContent() {
        if (alData == null || alData.size() == 0) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new BonusPointRecordRecyclerViewAdapter(getContext(), alData, null);
        } else {
            mAdapter.setData(alData);
        }
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        scrollListener = new EndlessRecyclerOnScrollListener(mLinearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                getBonusPointHistory();
            }
        };
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setOnScrollListener(scrollListener);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    void getBonusPointHistory() {
        if (mGetBonusPointRecordTask != null) {
            mGetBonusPointRecordTask.cancel(true);
        }
        // An empty seq marks a first-page request; only then is the progress bar attached, and the
        // response replaces alData instead of extending it.
        String seq = "";
        if (alData != null && alData.size() > 0) {
            // Appends the numeric seq as text, e.g. a last record with seq 57 gives "57".
            seq += alData.get(alData.size() - 1).seq;
        }
        mGetBonusPointRecordTask = new ConnectionManager.GetBonusPointRecordTask(new ApiResultClass.MiraBonusPointRecordParams(getContext(), seq)) {
            @Override
            public void onPostExecute(ApiResultClass.MiraBonusPointRecordResult parkingRecords) {
                super.onPostExecute(parkingRecords);
                // A response can arrive after the fragment has detached; getContext is then null
                // and the result is dropped.
                if (BonusPointHistoryFragment.this.getContext() == null) {
                    return;
                }
                if (parkingRecords == null || parkingRecords.result == null || parkingRecords.result.data == null) {
                    return;
                }
                if (alData == null) {
                    alData = new ArrayList<>();
                }
                // An empty request seq means the first page, so earlier records are cleared before
                // the new ones are added.
                if (getSeq() == null || getSeq().isEmpty()) {
                    alData.clear();
                    alData.addAll(parkingRecords.result.data);
                    setupContent();
                } else if (alData.size() > 0 && parkingRecords.result.data.size() == 0) {
                    if (mAdapter != null) {
                        mAdapter.setHasExtraData(false);
                        mAdapter.notifyItemRemoved(alData.size());
                        mRecyclerView.removeOnScrollListener(scrollListener);

                    } else {
                        setupContent();
                    }
                } else if (getSeq().equalsIgnoreCase(String.valueOf(parkingRecords.result.data.get(0).seq - 1))) {

                    int prevSize = alData.size();
                    alData.addAll(parkingRecords.result.data);
                    if (mAdapter != null) {
                        // Reports just the new rows, starting at the old size, so existing rows
                        // are not rebound.
                        mAdapter.notifyItemRangeInserted(prevSize, parkingRecords.result.data.size());
                    } else {
                        setupContent();
                    }
                }
            }
        };
        mGetBonusPointRecordTask.setSeq(seq);
        if (seq == null || seq.isEmpty()) {
            mGetBonusPointRecordTask.setProgressBar(progressBar);
        }
        mGetBonusPointRecordTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        getBonusPointHistory();
    }


    /**
     * Cancels any pending request and drops the adapter so a recreated view builds a fresh one in
     * setupContent.
     */
    @Override
    public void onDestroyView() {
        if (mGetBonusPointRecordTask != null) {
            mGetBonusPointRecordTask.cancel(true);
        }
        mAdapter = null;
        super.onDestroyView();
    }

    /**
     * Calls onLoadMore once when the list is scrolled to its end, then waits until the item count
     * grows before it can fire again.
     */
    public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

        private int previousTotal = 0; // The total number of items in the dataset after the last load
        private boolean loading = true; // True if we are still waiting for the last set of data to load.
        private int visibleThreshold = 0; // The minimum amount of items to have below your current scroll position before loading more.
        int firstVisibleItem, visibleItemCount, totalItemCount;
        private int current_page = 1;
        private LinearLayoutManager mLinearLayoutManager;

        public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
            this.mLinearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

            // loading starts true, so the first scroll only records the count, e.g. 20 items set
            // previousTotal to 20 and clear loading; it stays set after a request until the count
            // exceeds previousTotal.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // With visibleThreshold 0 this fires when the last item is visible, e.g. 20 items, 8
            // on screen and the first visible at 12 gives 20 - 8 = 12 <= 12, so a load starts.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                current_page++;
                onLoadMore(current_page);

                loading = true;
            }
        }

        public abstract void onLoadMore(int current_page);
    }
}
