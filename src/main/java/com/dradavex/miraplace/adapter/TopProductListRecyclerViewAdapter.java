/*
 * Binds ProductDetail items to two-column product cards with image, name, shop name, like count
 * and a like button. One caller-supplied click listener receives both card taps, tagged with the
 * product id, and like-button taps, tagged with the adapter position, so it must tell them apart
 * by view or tag type. Card and image sizes are recomputed from Configure's screen width and
 * density on every bind. The list is held by reference, and setData replaces it without notifying
 * the adapter.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass.ProductDetail;
import com.dradavex.miraplace.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TopProductListRecyclerViewAdapter extends RecyclerView.Adapter<TopProductListRecyclerViewAdapter.ViewHolder> {
    /**
     * Every inflate and bind reads the context through get(), so it must stay alive while the list
     * is shown.
     */
    WeakReference<Context> mContext;
    ArrayList<ProductDetail> mData;
    View.OnClickListener listener;

    public TopProductListRecyclerViewAdapter(Context context,  ArrayList<ProductDetail> data, View.OnClickListener listener) {
        this.mContext = new WeakReference<>(context);

        // A null list becomes empty, so getItemCount and binding never see null.
        if(data != null){
            this.mData = data;
        }else{
            this.mData = new ArrayList<>();
        }

        this.listener = listener;
    }

    public void setData(ArrayList<ProductDetail> data){
        if(data != null){
            this.mData = data;
        }else{
            this.mData = new ArrayList<>();
        }
    }

    @Override
    public TopProductListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext.get()).inflate(R.layout.item_top_products, null);

        return new TopProductListRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopProductListRecyclerViewAdapter.ViewHolder holder, int position) {
        ProductDetail data = mData.get(position);

        Glide.with(mContext.get()).load(data.imageURL).into(holder.ivImage);

        holder.tvProductName.setText(data.name);
        holder.tvShopName.setText(data.getShopName());
        holder.tvLikes.setText(mContext.get().getString(R.string.likes_num, data.totalLikes));

        holder.layout.setTag(data.id);
        // Half of the screen width minus 30 density-scaled units; e.g. width 1080 and density 3
        // give (1080 - 90) / 2 = 495 px.
        holder.layout.getLayoutParams().width = (int)((Configure.SCREEN_WIDTH-(Configure.SCREEN_DENSITY*30))/2);
        holder.ivLikeButton.setTag(position);
        holder.layout.setOnClickListener(listener);
        holder.ivLikeButton.setOnTouchListener(touchListener);

        // The square image uses a 100-unit margin instead: (1080 - 300) / 2 = 390 px with the same
        // numbers.
        holder.ivImage.getLayoutParams().width = (int)((Configure.SCREEN_WIDTH-(Configure.SCREEN_DENSITY*100))/2);
        holder.ivImage.getLayoutParams().height = (int)((Configure.SCREEN_WIDTH-(Configure.SCREEN_DENSITY*100))/2);

        // Only isLiked == 0 shows the unliked drawable; any other value shows the liked one.
        holder.ivLikeButton.setImageResource(data.isLiked==0?R.drawable.box_product_like0:R.drawable.box_product_like1);

        // Reset first because holders are recycled and may still show a previous item's secondary
        // name.
        holder.tvShopNameTC.setVisibility(View.GONE);
        // Shown only in English, when shopNameTC is non-empty and differs from getShopName()
        // ignoring case; "ABC" against "abc" stays hidden.
        if("en".equalsIgnoreCase(Language.getLanguage(mContext.get()))) {
            if (data.shopNameTC != null && !data.shopNameTC.isEmpty()) {
                if (!data.shopNameTC.equalsIgnoreCase(data.getShopName())) {
                    holder.tvShopNameTC.setVisibility(View.VISIBLE);
                    holder.tvShopNameTC.setText(data.shopNameTC);
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        if(mData != null)
            return mData.size();
        else
            return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        ImageView ivLikeButton;

        TextView tvProductName;
        TextView tvShopNameTC;
        TextView tvShopName;
        TextView tvLikes;

        RelativeLayout layout;

        public ViewHolder(View view) {
            super(view);

            ivImage = view.findViewById(R.id.iv_item_top_product);
            ivLikeButton = view.findViewById(R.id.iv_item_like_button);
            tvProductName = view.findViewById(R.id.tv_item_product_name);
            tvShopNameTC = view.findViewById(R.id.tv_item_shop_name_tc);
            tvShopName= view.findViewById(R.id.tv_item_shop_name);
            tvLikes = view.findViewById(R.id.tv_item_likes);


            layout = view.findViewById(R.id.rl_item_container);
        }
    }

    View.OnTouchListener touchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Claiming ACTION_DOWN makes the matching ACTION_UP come to this listener.
            if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return true;
            }else if(event.getActionMasked() == MotionEvent.ACTION_UP && Utility.isViewContentTouched(v, event)) {
                // Lifting inside the view's content, as judged by Utility.isViewContentTouched,
                // counts as a click on the shared listener; exceptions it throws are swallowed and
                // the touch is still reported as handled.
                try {
                    if (listener != null)
                        listener.onClick(v);
                } catch (Exception e) {}
                return true;
            }

            // Moves, cancels and lifts outside the content are not consumed.
            return false;
        }
    };
}
