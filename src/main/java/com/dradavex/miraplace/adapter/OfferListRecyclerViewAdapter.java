/*
 * Feeds a finite RecyclerView of offers in which the first longTypeSize positions use one layout
 * and the rest use another. getItemViewType picks the type from the position, and
 * onCreateViewHolder inflates the matching layout. Both layouts go through the same ViewHolder, so
 * each must contain the image, title and container ids it looks up. Positions index the list
 * directly, with no wrap-around, and each container is tagged with the item id for the shared
 * click listener.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OfferListRecyclerViewAdapter extends RecyclerView.Adapter<OfferListRecyclerViewAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle;
        RelativeLayout layout;
        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_promotion_item);
            tvTitle = itemView.findViewById(R.id.tv_promotion_item);
            layout = itemView.findViewById(R.id.rl_item_container);
        }
    }

    ArrayList<ApiResultClass.IdNameAndImageUrlItem> mData;
    WeakReference<Context> mContext;
    /**
     * View type of the leading long-image rows; the other rows use this value plus one.
     */
    final int viewTypeLongImage = 0;
    /**
     * Number of leading rows that use the long-image layout; zero makes every row the second type.
     */
    int longTypeSize = 0;

    public OfferListRecyclerViewAdapter(Context c, ArrayList<ApiResultClass.IdNameAndImageUrlItem> data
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

    public void setData(ArrayList<ApiResultClass.IdNameAndImageUrlItem> data) {
        if (data != null) {
            this.mData = data;
        }
        else {
            this.mData = new ArrayList<>();
        }
    }

    /**
     * Only stores the count, so rows that are already bound keep their type until they are
     * rebound.
     */
    public void setLongTypeSize(int size) {
        this.longTypeSize = size;
    }

    @Override
    public OfferListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeLongImage) {
            View v = LayoutInflater.from(mContext.get()).inflate(R.layout.item_special_offer_list_type1,null);
            return new OfferListRecyclerViewAdapter.ViewHolder(v);
        }
        else {
            View v = LayoutInflater.from(mContext.get()).inflate(R.layout.item_special_offer_list_type2,null);
            return new OfferListRecyclerViewAdapter.ViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // E.g. with longTypeSize 2 and 5 offers, positions 0 and 1 get type 0 and positions 2 to 4
        // get type 1; a longTypeSize above the list size makes every row long.
        if (position < longTypeSize) {
            return viewTypeLongImage;
        }
        else {
            return viewTypeLongImage + 1;
        }
    }

    @Override
    public void onBindViewHolder(OfferListRecyclerViewAdapter.ViewHolder holder, int position) {
        // The position is used as is, because getItemCount returns the true list size.
        ApiResultClass.IdNameAndImageUrlItem item = mData.get(position);
        Glide.with(mContext.get()).load(item.imageURL).into(holder.ivImage);
        holder.tvTitle.setText(item.name);
        holder.layout.setTag(item.id);
        holder.layout.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        if (mData!= null) {
            return mData.size();
        }
        else {
            return 0;
        }
    }


    View.OnClickListener listener;
}
