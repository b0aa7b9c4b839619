/*
 * Shows the top-product list as two vertical columns and lets the user open a product or toggle
 * its like. getTopProductList runs from onActivityCreated, keeps a non-empty result in
 * mTopProductListResult, and setupContent rebuilds both columns with even indices on the left and
 * odd ones on the right. Each like button is tagged with its list index and each card container
 * with its product id, and the shared listener uses these tags to either send a like request or
 * push the detail fragment. A successful like updates the stored product and finds its item view
 * again by index, so column order must match list order.
 */
package com.dradavex.miraplace.fragment.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;
import com.dradavex.miraplace.utils.Utility;

public class TopProductsScrollViewFragment extends BaseTabFragment {
    public static final String TAG = "TopProductsScrollViewFragment";
    LinearLayout llLeft, llRight;
    ProgressBar pb;
    ConnectionManager.GetTopProductListTask mGetTopProductListTask;
    /**
     * Holds the last non-empty list; clicks and like callbacks index into it by position, so it
     * must stay in step with the views built from it.
     */
    ApiResultClass.TopProductListResult mTopProductListResult;
    ConnectionManager.LikeAProductTask mLikeAProductTask;

    /**
     * The like button works from raw touches: ACTION_DOWN must be consumed or the view never gets
     * the later ACTION_UP, and the click runs only when the up event lands inside the view as
     * judged by Utility.isViewContentTouched. Any exception from the click is ignored.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent me) {
            if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return true;
            }

            if (me.getActionMasked() == MotionEvent.ACTION_UP) {
                if (Utility.isViewContentTouched(v, me)) {
                    try {
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    } catch (Exception e) {
                    }

                    return true;
                }
            }

            // Other actions, and an ACTION_UP outside the view, are not consumed.
            return false;
        }
    };

    /**
     * Routes by view id. The like button's tag is an Integer list index and the container's tag is
     * the product id String. Any other id does nothing.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.iv_item_like_button) {
                int pos = (Integer) view.getTag();
                // A product with isLiked 0 sends a like (true). Any other value sends an unlike.
                likeAProduct(mTopProductListResult.topProducts.get(pos).isLiked == 0, pos, mTopProductListResult.topProducts.get(pos).id);
            } else if (view.getId() == R.id.rl_item_container) {
                String id = (String) view.getTag();
                Bundle b = new Bundle();
                b.putSerializable("id", id);
                // The detail fragment receives the product id under the key "id".
                pushFragment(TopProductDetailFragment.newInstance(b));
            }
        }
    };

    /**
     * Always gives the fragment a non-null arguments Bundle, using an empty one when b is null.
     */
    public static BaseControlToolbarFragment newInstance(Bundle b) {
        BaseControlToolbarFragment f = new TopProductsScrollViewFragment();
        if (b != null)
            f.setArguments(b);
        else
            f.setArguments(new Bundle());
        return f;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_top_products_sv;
    }

    @Override
    protected void connectViews(View v) {
        llLeft = (LinearLayout) v.findViewById(R.id.ll_product_left);
        llRight = (LinearLayout) v.findViewById(R.id.ll_product_right);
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTopProductList();
    }

    void getTopProductList() {
        // Cancels any request still running, so only the latest list reaches setupContent.
        if (mGetTopProductListTask != null)
            mGetTopProductListTask.cancel(true);

        (mGetTopProductListTask = new ConnectionManager.GetTopProductListTask(new ApiResultClass.GetTopProductListParams(Preferences.getUDID(getContext()), Language.getLanguage(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.TopProductListResult results) {
                super.onPostExecute(results);

                // A null or empty result leaves the previous list and columns untouched.
                if (results != null && results.topProducts != null && results.topProducts.size() > 0) {
                    mTopProductListResult = results;
                    setupContent();
                }
            }
        }).setProgressBar(pb);
        mGetTopProductListTask.execute();
    }

    /**
     * Clearing both columns first makes repeated calls rebuild rather than append. Item i goes to
     * column i % 2 at row i / 2, e.g. indices 0, 2, 4 go left and 1, 3 go right. likeAProduct
     * relies on this mapping.
     */
    void setupContent() {
        if (mTopProductListResult == null || mTopProductListResult.topProducts == null)
            return;
        llLeft.removeAllViews();
        llRight.removeAllViews();

        for (int i = 0; i < mTopProductListResult.topProducts.size(); i++) {
            if (i % 2 == 0) {
                View v = getProductView(mTopProductListResult.topProducts.get(i), i);
                // The margin is set only after addView, because a view inflated without a parent
                // has no layout params until the LinearLayout attaches its own. The top gap is 10
                // dp, e.g. 30 px at density 3.
                llLeft.addView(v);
                ((LinearLayout.LayoutParams) v.getLayoutParams()).setMargins(0, (int) (10 * Configure.SCREEN_DENSITY), 0, 0);
            } else {
                View v = getProductView(mTopProductListResult.topProducts.get(i), i);
                llRight.addView(v);
                ((LinearLayout.LayoutParams) v.getLayoutParams()).setMargins(0, (int) (10 * Configure.SCREEN_DENSITY), 0, 0);
            }
        }
    }

    View getProductView(ApiResultClass.ProductDetail productDetail, int index) {
        // Inflated with no parent, so the root view gets its layout params from the column it is
        // added to.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_top_products, null);
        ImageView ivProduct = (ImageView) v.findViewById(R.id.iv_item_top_product);
        ImageView ivLike = (ImageView) v.findViewById(R.id.iv_item_like_button);
        TextView tvProductName = (TextView) v.findViewById(R.id.tv_item_product_name);
        TextView tvShopNameTC = (TextView) v.findViewById(R.id.tv_item_shop_name_tc);
        TextView tvShopName = (TextView) v.findViewById(R.id.tv_item_shop_name);
        TextView tvLikes = (TextView) v.findViewById(R.id.tv_item_likes);
        RelativeLayout rlContainer = (RelativeLayout) v.findViewById(R.id.rl_item_container);

        Glide.with(getContext()).load(productDetail.imageURL).into(ivProduct);
        tvProductName.setText(productDetail.name);
        tvShopName.setText(productDetail.getShopName());
        tvLikes.setText(getContext().getString(R.string.likes_num, productDetail.totalLikes));
        rlContainer.setTag(productDetail.id);
        // Card width is half of the screen width minus 30 dp, e.g. 1080 px at density 3 gives
        // (1080 - 90) / 2 = 495 px.
        int width = (int) ((Configure.SCREEN_WIDTH - 30 * Configure.SCREEN_DENSITY) / 2f);
        rlContainer.getLayoutParams().width = width;
        // This index tag is how listener and likeAProduct find the product and its row.
        ivLike.setTag(index);
        rlContainer.setOnClickListener(listener);
        // A touch listener, not a click listener, so the touch rules in touchListener apply to the
        // like button.
        ivLike.setOnTouchListener(touchListener);
        // The image is square, half of the screen width minus 100 dp, e.g. 1080 px at density 3
        // gives (1080 - 300) / 2 = 390 px.
        ivProduct.getLayoutParams().width = (int) ((Configure.SCREEN_WIDTH - 100 * Configure.SCREEN_DENSITY) / 2f);
        ivProduct.getLayoutParams().height = (int) ((Configure.SCREEN_WIDTH - 100 * Configure.SCREEN_DENSITY) / 2f);

        ivLike.setImageResource(productDetail.isLiked == 0 ? R.drawable.box_product_like0 : R.drawable.box_product_like1);

        // Hidden by default. It is shown only in English, and only when shopNameTC is non-empty
        // and differs from getShopName() ignoring case.
        tvShopNameTC.setVisibility(View.GONE);
        if ("en".equalsIgnoreCase(Language.getLanguage(getContext()))){
            if (productDetail.shopNameTC != null && !productDetail.shopNameTC.isEmpty() && !productDetail.shopNameTC.equalsIgnoreCase(productDetail.getShopName())){
                tvShopNameTC.setVisibility(View.VISIBLE);
                tvShopNameTC.setText(productDetail.shopNameTC);
            }
        }

        return v;
    }

    /**
     * Position and like flag are stored on the task through setPos and setIsLike, and the callback
     * reads them back through getPos and getIsLike. The callback applies a change only when the
     * result is 1.
     */
    void likeAProduct(boolean isLike, int postion, String prodID) {
        (mLikeAProductTask = new ConnectionManager.LikeAProductTask(new ApiResultClass.LikeAProductParams(isLike, Preferences.getUDID(getContext()), prodID)) {
            @Override
            public void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                // llLeft is null after onDestroyView and getContext is null once detached; in
                // either case, or for any result other than 1, nothing changes.
                if (integer != null && integer == 1 && getContext() != null && mTopProductListResult != null && llLeft != null) {
                    mTopProductListResult.topProducts.get(getPos()).isLiked = getIsLike() ? 1 : 0;
                    // The count moves by one, e.g. totalLikes 5 becomes 6 on a like and 4 on an
                    // unlike.
                    mTopProductListResult.topProducts.get(getPos()).totalLikes = mTopProductListResult.topProducts.get(getPos()).totalLikes + (getIsLike() ? 1 : -1);

                    // Items alternate between the left and right columns
                    if (getPos() % 2 == 0) {
                        ((ImageView) llLeft.getChildAt(getPos() / 2).findViewById(R.id.iv_item_like_button)).setImageResource(getIsLike() ? R.drawable.box_product_like1 : R.drawable.box_product_like0);
                        ((TextView) llLeft.getChildAt(getPos() / 2).findViewById(R.id.tv_item_likes)).setText(getContext().getString(R.string.likes_num, mTopProductListResult.topProducts.get(getPos()).totalLikes));
                    } else {
                        ((ImageView) llRight.getChildAt(getPos() / 2).findViewById(R.id.iv_item_like_button)).setImageResource(getIsLike() ? R.drawable.box_product_like1 : R.drawable.box_product_like0);
                        ((TextView) llRight.getChildAt(getPos() / 2).findViewById(R.id.tv_item_likes)).setText(getContext().getString(R.string.likes_num, mTopProductListResult.topProducts.get(getPos()).totalLikes));
                    }
                }
            }
        }).setProgressBar(pb);
        mLikeAProductTask.setPos(postion);
        mLikeAProductTask.setIsLike(isLike);
        mLikeAProductTask.execute();
    }

    @Override
    public void onDestroyView() {

        // The list and like requests are cancelled so their callbacks do not touch the column
        // fields nulled below.
        if (mGetTopProductListTask != null)
            mGetTopProductListTask.cancel(true);
        if (mLikeAProductTask != null)
            mLikeAProductTask.cancel(true);
        llLeft.removeAllViews();
        llRight.removeAllViews();
        llLeft = null;
        llRight = null;

        super.onDestroyView();
    }
}
