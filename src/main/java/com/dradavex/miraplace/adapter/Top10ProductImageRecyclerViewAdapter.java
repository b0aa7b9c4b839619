/*
 * Shows product images in an endlessly repeating RecyclerView. getItemCount returns
 * Integer.MAX_VALUE whenever the list is non-empty. onBindViewHolder folds each position back into
 * the list with a modulo before loading the image with Glide. Each container gets the product id
 * as its tag and uses the listener passed to the constructor.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Top10ProductImageRecyclerViewAdapter extends RecyclerView.Adapter<Top10ProductImageRecyclerViewAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        RelativeLayout layout;
        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_item_image);
            layout = itemView.findViewById(R.id.rl_item_container);
        }
    }

    ArrayList<ApiResultClass.IdNameAndImageUrlItem> mData;
    WeakReference<Context> mContext;

    public Top10ProductImageRecyclerViewAdapter(Context c, ArrayList<ApiResultClass.IdNameAndImageUrlItem> data
    , View.OnClickListener l) {
        mContext = new WeakReference<>(c);
        if (data != null) {
            this.mData = data;
        }
        else {
            this.mData = new ArrayList<>();
        }
        listener = l;
    }

    /**
     * Swaps in the new list, or an empty one on null, without notifying the RecyclerView.
     */
    public void setData(ArrayList<ApiResultClass.IdNameAndImageUrlItem> data) {
        if (data != null) {
            this.mData = data;
        }
        else {
            this.mData = new ArrayList<>();
        }
    }

    @Override
    public Top10ProductImageRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext.get()).inflate(R.layout.item_top_10_product_image,null);
        return new Top10ProductImageRecyclerViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(Top10ProductImageRecyclerViewAdapter.ViewHolder holder, int position) {
        // Stops before the modulo, which would divide by zero on an empty list.
        if (mData.size() == 0) {
            return;
        }
        // With 10 products, position 23 gives 23 % 10 = 3, the fourth product, so the images
        // repeat as the user scrolls.
        ApiResultClass.IdNameAndImageUrlItem item = mData.get(position%mData.size());
        Glide.with(mContext.get()).load(item.imageURL).into(holder.ivImage);
        // The tag carries the product id so that the one shared listener can tell which image was
        // tapped.
        holder.layout.setTag(item.id);
        holder.layout.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        // Endless list: positions wrap around the data
        if (mData!= null && mData.size() > 0) {
            return Integer.MAX_VALUE;
        }
        else {
            return 0;
        }
    }


    View.OnClickListener listener;
}
