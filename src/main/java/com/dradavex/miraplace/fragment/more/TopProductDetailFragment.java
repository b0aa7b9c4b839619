/*
 * Shows one product's details: the product id in the arguments drives a fetch, and its result
 * fills the image, name, shop, description and like count. A like button toggles the like state
 * through a second request, which on success updates the icon and count in place. Both requests
 * report progress on the same bar and are cancelled when the view is destroyed. Two flags keep the
 * analytics event to one per fragment instance and allow only one like request at a time.
 */
package com.dradavex.miraplace.fragment.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDetailFragment;

public class TopProductDetailFragment extends BaseTabFragment {
    public static final String TAG = "TopProductDetailFragment";

    ImageView ivLike;
    ConnectionManager.GetProductDetailTask mGetProductDetailTask;
    ConnectionManager.LikeAProductTask mLikeAProductTask;
    ApiResultClass.ProductDetail mProductDetail;

    ProgressBar pb;
    TextView tvShopName;
    TextView tvProductName;
    TextView tvDesc;
    TextView tvLikes;
    ImageView ivProduct;

    /**
     * Read from the "id" argument in onActivityCreated; null means no fetch is started.
     */
    String productID;

    /**
     * True while a like request is in flight, so repeated taps on the like button are dropped;
     * cleared when the request finishes or the view is destroyed.
     */
    boolean isLikeProduct = false;
    /**
     * Makes the click event be logged only on the first successful setupContent of this instance,
     * even if the detail is fetched again.
     */
    boolean hasLogged = false;

    /**
     * Always attaches a Bundle, so getArguments() is non-null even when the caller passes null.
     */
    public static BaseControlToolbarFragment newInstance(Bundle bundle) {
        BaseControlToolbarFragment fragment = new TopProductDetailFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_top_products", getContext());
    }

    @Override
    protected void connectViews(View v) {
        ivProduct = (ImageView) v.findViewById(R.id.iv_product_detail);
        ivLike = (ImageView) v.findViewById(R.id.iv_product_detail_like);
        tvProductName = (TextView) v.findViewById(R.id.tv_product_detail_name);
        tvShopName = (TextView) v.findViewById(R.id.tv_product_detail_shop_name);
        tvLikes = (TextView) v.findViewById(R.id.tv_product_detail_like);
        tvDesc = (TextView) v.findViewById(R.id.tv_product_detail_desc);
        pb = (ProgressBar) v.findViewById(R.id.pb);
    }

    @Override
    protected void setTextLang() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_top_product_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasLogged = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing "id" leaves the screen empty, with no request sent.
        if (getArguments() != null) {
            productID = (String) getArguments().getString("id");
            if (productID == null) {
                return;
            }
            getProductDetail();
        }
    }

    void setupContent() {

        // Nothing is shown until a successful fetch has stored a detail.
        if (mProductDetail == null)
            return;

        if (!hasLogged) {
            hasLogged = true;
            Flurry.logClickEvent("Top 10 Products", mProductDetail.nameTC);
        }
        Glide.with(getContext()).load(mProductDetail.imageURL).into(ivProduct);
        tvProductName.setText(mProductDetail.name);
        tvLikes.setText(mProductDetail.totalLikes + " likes");
        tvShopName.setText(mProductDetail.getShopName(Language.getLanguage(getContext())));
        // Opens the shop screen only when the product has a non-empty shop id; otherwise the tap
        // does nothing.
        tvShopName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProductDetail.shopID != null && mProductDetail.shopID.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", mProductDetail.shopID);
                    pushFragment(ShopDetailFragment.newInstance(bundle));
                }
            }
        });
        tvDesc.setText(mProductDetail.description);
        // isLiked is 0 for not liked; any other value shows the liked icon.
        ivLike.setImageResource(mProductDetail.isLiked == 0 ? R.drawable.btn_product_like0 : R.drawable.btn_product_like1);
        ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current state: isLiked 1 sends an unlike, any other
                // value sends a like.
                if (mProductDetail != null)
                    likeAProduct(mProductDetail.isLiked == 1 ? false : true, mProductDetail.id);
            }
        });
    }

    void getProductDetail() {

        // Cancels an earlier fetch so that only the newest request can fill the screen.
        if (mGetProductDetailTask != null)
            mGetProductDetailTask.cancel(true);
        (mGetProductDetailTask = new ConnectionManager.GetProductDetailTask(new ApiResultClass.GetProductDetailParams(Preferences.getUDID(getContext()), productID, Language.getLanguage(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.ProductDetail result) {
                super.onPostExecute(result);
                // A null result keeps whatever was shown before.
                if (result != null) {
                    mProductDetail = result;
                    setupContent();
                }
            }
        }).setProgressBar(pb);
        mGetProductDetailTask.execute();
    }

    void likeAProduct(boolean isLike, String productID) {

        // Drops the call while an earlier like request is still running.
        if (isLikeProduct)
            return;
        isLikeProduct = true;
        // The result handler clears the flag, so it must run before the next like is accepted.
        if (mLikeAProductTask != null)
            mLikeAProductTask.cancel(true);
        (mLikeAProductTask = new ConnectionManager.LikeAProductTask(new ApiResultClass.LikeAProductParams(isLike, Preferences.getUDID(getContext()), productID)) {
            @Override
            public void onPostExecute(Integer result) {
                super.onPostExecute(result);

                isLikeProduct = false;
                // Only a result of 1 is taken as success, and the UI changes only while the
                // fragment still has a context and views; otherwise the state shown is left as it
                // was.
                if (result != null && result == 1 && getContext() != null && ivLike != null) {
                    // Updates the local copy instead of refetching: with 12 likes, a successful
                    // like shows liked and "13 likes", and a successful unlike from 12 shows "11
                    // likes".
                    mProductDetail.isLiked = getIsLike() ? 1 : 0;
                    ivLike.setImageResource(mProductDetail.isLiked == 0 ? R.drawable.btn_product_like0 : R.drawable.btn_product_like1);
                    mProductDetail.totalLikes = mProductDetail.totalLikes + (getIsLike() ? 1 : -1);
                    tvLikes.setText(mProductDetail.totalLikes + " likes");
                }
            }
        }).setProgressBar(pb);
        mLikeAProductTask.setIsLike(isLike);
        mLikeAProductTask.execute();
    }

    @Override
    public void onDestroyView() {

        if (mLikeAProductTask != null)
            mLikeAProductTask.cancel(true);
        if (mGetProductDetailTask != null)
            mGetProductDetailTask.cancel(true);
        // Clears the flag because a cancelled request may never reach onPostExecute to reset it.
        isLikeProduct = false;
        super.onDestroyView();
    }

}
