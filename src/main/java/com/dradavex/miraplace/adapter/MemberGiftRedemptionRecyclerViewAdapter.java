/*
 * Shows member gift coupons in an endlessly repeating RecyclerView. getItemCount returns
 * Integer.MAX_VALUE for a non-empty list and zero otherwise, and onBindViewHolder maps positions
 * back into the list with a modulo. Each row shows the gift's name and thumbnail. onBindViewHolder
 * then decides whether the row is tappable or shows a status label instead. Tappable rows carry
 * the whole coupon item as their tag and use the listener given to the constructor.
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
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MemberGiftRedemptionRecyclerViewAdapter extends RecyclerView.Adapter<MemberGiftRedemptionRecyclerViewAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvGiftName;
        TextView tvStatus;
        ImageView ivImage;
        RelativeLayout layout;
        public ViewHolder(View itemView) {
            super(itemView);
            tvGiftName = itemView.findViewById(R.id.tv_item_gift_name);
            tvStatus = itemView.findViewById(R.id.tv_gift_status);
            ivImage = itemView.findViewById(R.id.iv_item_image);
            layout = itemView.findViewById(R.id.rl_item_container);
        }
    }

    ArrayList<ApiResultClass.MiraGiftCouponListResultDataListItem> mData;
    WeakReference<Context> mContext;

    public MemberGiftRedemptionRecyclerViewAdapter(Context c, ArrayList<ApiResultClass.MiraGiftCouponListResultDataListItem> data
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
     * Replaces the list without notifying the RecyclerView; null becomes an empty list, which also
     * drops the item count to zero.
     */
    public void setData(ArrayList<ApiResultClass.MiraGiftCouponListResultDataListItem> data) {
        if (data != null) {
            this.mData = data;
        }
        else {
            this.mData = new ArrayList<>();
        }
    }

    @Override
    public MemberGiftRedemptionRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext.get()).inflate(R.layout.item_membercard_gift_list_item,null);
        return new MemberGiftRedemptionRecyclerViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MemberGiftRedemptionRecyclerViewAdapter.ViewHolder holder, int position) {
        // Relies on getItemCount returning zero for an empty list, because a size of 0 would make
        // the modulo throw; e.g. with 4 coupons, position 9 gives 9 % 4 = 1.
        ApiResultClass.MiraGiftCouponListResultDataListItem item = mData.get(position%mData.size());
        holder.tvGiftName.setText(item.name);
        Glide.with(mContext.get()).load(item.thumburl).into(holder.ivImage);
        // Reset on every bind because holders are recycled and may still show an earlier row's
        // label.
        holder.tvStatus.setVisibility(View.GONE);
        // A coupon is unavailable when it is expired, when currentStock is the string "0", or when
        // it is not eligible while member info exists and reports an active status; an ineligible
        // coupon with no member info stays tappable.
        if (item.expired || "0".equalsIgnoreCase(item.currentStock) || (!item.isEligible && ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive())) {
            // Clearing the listener keeps a recycled holder from carrying an earlier row's click
            // handler.
            holder.layout.setOnClickListener(null);
            // Labels follow the priority expired, then out of stock, then not available, so an
            // expired coupon whose stock is "0" shows expired.
            String status = "";
            if (item.expired) {
                status = Language.getString("expired",mContext.get());
            }
            else if ("0".equalsIgnoreCase(item.currentStock)) {
                status = Language.getString("out_of_stock",mContext.get());
            }
            else {
                status = Language.getString("not_available",mContext.get());
            }
            holder.tvStatus.setText(status);
            holder.tvStatus.setVisibility(View.VISIBLE);
        }
        else {
            // The tag is the full item, not just its id, so the listener has the whole coupon
            // available.
            holder.layout.setTag(item);
            holder.layout.setOnClickListener(listener);
        }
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
