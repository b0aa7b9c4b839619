/*
 * Shows the top-product list as two side-by-side vertical columns that scroll together. One
 * request fetches the list. Products at even indexes fill the first column and odd ones the
 * second, and each column has its own adapter, both sharing one click listener. After setup, the
 * shorter column gets bottom padding so both can scroll the same distance, and touch and scroll
 * listeners mirror scrolling from one column to the other. A tap on an item's like button sends a
 * like request, and a tap on the item itself opens the product detail screen.
 */
package com.dradavex.miraplace.fragment.more;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.adapter.TopProductListRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;

import java.util.ArrayList;

public class TopProductsOLDFragment extends BaseTabFragment {

    public static final String TAG = "TopProductsOLDFragment";

    /**
     * Left and right columns; they must be connected in connectViews before setupContent runs.
     */
    RecyclerView mRecyclerView1, mRecyclerView2;
    TopProductListRecyclerViewAdapter mAdapter1;
    TopProductListRecyclerViewAdapter mAdapter2;
    ProgressBar pb;

    ConnectionManager.GetTopProductListTask mGetTopProductListTask;
    /**
     * Holds the full, unsplit list, which the click listener indexes by an item's tag.
     */
    ApiResultClass.TopProductListResult mTopProductListResult;
    ConnectionManager.LikeAProductTask mLikeAProductTask;

    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment fragment = new TopProductsOLDFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    @Override
    protected void connectViews(View v) {
        mRecyclerView1 = (RecyclerView) v.findViewById(R.id.recyclerview1);
        mRecyclerView2 = (RecyclerView) v.findViewById(R.id.recyclerview2);
        pb = (ProgressBar) v.findViewById(R.id.pb);
    }

    @Override
    protected void setTextLang() {

    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_top_products", getContext());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_top_products;
    }

    /**
     * Starts the fetch once the views exist, because the result handler fills the lists directly.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTopProductList();
    }

    void getTopProductList() {
        // Cancels any earlier fetch so that a stale result cannot overwrite a newer one.
        if (mGetTopProductListTask != null)
            mGetTopProductListTask.cancel(true);
        (mGetTopProductListTask = new ConnectionManager.GetTopProductListTask(new ApiResultClass.GetTopProductListParams(Preferences.getUDID(getContext()), Language.getLanguage(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.TopProductListResult result) {
                super.onPostExecute(result);
                // An empty or missing list keeps the previous content and leaves the columns
                // unchanged.
                if (result != null && result.topProducts != null && result.topProducts.size() > 0) {
                    mTopProductListResult = result;
                    setupContent();
                }
            }
        }).setProgressBar(pb);
        mGetTopProductListTask.execute();
    }

    void setupContent() {

        if (mTopProductListResult == null || mTopProductListResult.topProducts == null)
            return;

        // Deals products into alternating columns: with 7 products, indexes 0, 2, 4 and 6 go left
        // and 1, 3 and 5 go right.
        ArrayList<ApiResultClass.ProductDetail> list1 = new ArrayList<>();
        ArrayList<ApiResultClass.ProductDetail> list2 = new ArrayList<>();
        for (int i = 0; i < mTopProductListResult.topProducts.size(); i++) {
            if (i % 2 == 0) {
                list1.add(mTopProductListResult.topProducts.get(i));
            } else {
                list2.add(mTopProductListResult.topProducts.get(i));
            }
        }

        // Adapters are created once and then reused with new data, so a refetch keeps the same
        // adapter objects.
        if (mAdapter1 == null)
            mAdapter1 = new TopProductListRecyclerViewAdapter(getContext(), list1, listener);
        else
            mAdapter1.setData(list1);
        if (mAdapter2 == null)
            mAdapter2 = new TopProductListRecyclerViewAdapter(getContext(), list2, listener);
        else
            mAdapter2.setData(list2);

        // A new layout manager and adapter binding on each call, followed by a full refresh of
        // each column.
        mRecyclerView1.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView1.setAdapter(mAdapter1);
        mAdapter1.notifyDataSetChanged();

        mRecyclerView2.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView2.setAdapter(mAdapter2);
        mAdapter2.notifyDataSetChanged();

        // Pad the shorter column so both lists can scroll the same distance
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int range1 = mRecyclerView1.computeVerticalScrollRange();
                int range2 = mRecyclerView2.computeVerticalScrollRange();
                if (range1 > range2) {
                    mRecyclerView2.setPadding(0, 0, 0, range1 - range2 + (int) (Configure.SCREEN_DENSITY * 50.0F));
                    // Without this the padding would clip content instead of adding scrollable
                    // space below the last item.
                    mRecyclerView2.setClipToPadding(false);
                } else {
                    mRecyclerView1.setPadding(0, 0, 0, range2 - range1 + (int) (Configure.SCREEN_DENSITY * 50.0F));
                    mRecyclerView1.setClipToPadding(false);
                }
            }
        }, 10);

        // Must run after the adapters are set, since it acts on both columns.
        syncScrollEvent();
    }

    /**
     * Tells taps apart by view id: the like button's tag is an Integer position in the full
     * topProducts list, and the item container's tag is a String id passed on as "id" to the
     * detail screen.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_item_like_button) {
                int pos = (Integer) v.getTag();
                // Sends a like when isLiked is 0 and an unlike otherwise.
                likeAProduct(mTopProductListResult.topProducts.get(pos).isLiked == 0 ? true : false, pos, mTopProductListResult.topProducts.get(pos).id);
            } else if (v.getId() == R.id.rl_item_container) {
                String shopID = (String) v.getTag();
                Bundle bundle = new Bundle();
                // A String stored with putSerializable, which the detail screen reads back with
                // getString.
                bundle.putSerializable("id", shopID);
                pushFragment(TopProductDetailFragment.newInstance(bundle));
            }
        }
    };

    /**
     * Passes the position and like direction to the task before execute; unlike the detail screen,
     * it keeps no in-flight flag, so each tap starts a new request.
     */
    void likeAProduct(boolean isLike, int pos, String productID) {

        (mLikeAProductTask = new ConnectionManager.LikeAProductTask(new ApiResultClass.LikeAProductParams(isLike, Preferences.getUDID(getContext()), productID)) {
            @Override
            public void onPostExecute(Integer result) {
                super.onPostExecute(result);
                result.intValue();
            }
        }).setProgressBar(pb);
        mLikeAProductTask.setPos(pos);
        mLikeAProductTask.setIsLike(isLike);
        mLikeAProductTask.execute();
    }

    // Keeps the two columns scrolling together
    private void syncScrollEvent() {

        // Returning true consumes the touch, so a column ignores touches while the other column is
        // not idle (state 0). Only one column drives scrolling at a time.
        mRecyclerView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mRecyclerView2.getScrollState() != 0;
            }
        });
        mRecyclerView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mRecyclerView1.getScrollState() != 0;
            }
        });
        // Mirrors only scrolling that happens while this column is not idle, copying the same dx
        // and dy so both columns keep the same offset.
        mRecyclerView1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView.getScrollState() != 0) {
                    mRecyclerView2.scrollBy(dx, dy);
                }
            }
        });
        mRecyclerView2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView.getScrollState() != 0) {
                    mRecyclerView1.scrollBy(dx, dy);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {

        if (mGetTopProductListTask != null)
            mGetTopProductListTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Gives each item a bottom margin and splits the margin between the two spans of a staggered
     * grid. Span 0 gets half on the right, span 1 half on the left, and any other span gets none.
     * It assumes the item's layout params are StaggeredGridLayoutManager params.
     */
    public class CustomItemDecoration extends RecyclerView.ItemDecoration {

        int margin;

        public CustomItemDecoration(int margin) {
            this.margin = margin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, final RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            parent.getChildAdapterPosition(view);
            final int column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();

            outRect.bottom = margin;
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;

            switch (column) {
                case 0:
                    outRect.right = margin / 2;
                    break;
                case 1:
                    outRect.left = margin / 2;
                    break;
                default:
                    outRect.right = 0;
            }
        }
    }
}
