/*
 * Binds gift items into list rows that show a localized shop name, the gift name, the points
 * required, a thumbnail, and optional normal and VIP tags. A usable item gets the shared click
 * listener with its id as the row tag. An item that is expired, out of stock, or ineligible for an
 * active member gets a grey background, overlay text and no click. After the tags are filled in,
 * both are measured against the row width to choose a horizontal or vertical tag layout.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass.MiraGiftCouponListResultDataListItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GiftListRecyclerViewAdapter extends RecyclerView.Adapter<GiftListRecyclerViewAdapter.ViewHolder>{
    WeakReference<Context> mContext;
    ArrayList<MiraGiftCouponListResultDataListItem> mData;
    View.OnClickListener listener;
    /**
     * A null list becomes an empty one; the list passed in is kept by reference, not copied.
     */
    public GiftListRecyclerViewAdapter(Context context, ArrayList<MiraGiftCouponListResultDataListItem> data, View.OnClickListener listener) {
        mContext = new WeakReference<>(context);
        if(data != null)
            mData = data;
        else
            mData = new ArrayList<>();

        this.listener = listener;
    }
    /**
     * Only swaps the list reference; callers must notify the adapter for rows to refresh.
     */
    public void setData(ArrayList<MiraGiftCouponListResultDataListItem> data) {
        if(data != null)
            mData = data;
        else
            mData = new ArrayList<>();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext.get()).inflate(R.layout.item_gift_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MiraGiftCouponListResultDataListItem item = mData.get(position);
        // Both name lines start hidden so a recycled row never keeps stale names; the branches
        // below show what applies.
        holder.tvShopNameTC .setVisibility(View.GONE);
        holder.tvShopName.setVisibility(View.GONE);

        if("MP".equalsIgnoreCase(item.tenant_code)){
            holder.tvShopName.setVisibility(View.VISIBLE);
            holder.tvShopName.setText(Language.getString("shop_name_mira_place", mContext.get()));

            // In English the TC mall name is added only when the TC and EN resource strings differ
            // ignoring case.
            if ("en".equalsIgnoreCase(Language.getLanguage(mContext.get())) && !mContext.get().getString(R.string.shop_name_mira_place_tc).equalsIgnoreCase(mContext.get().getString(R.string.shop_name_mira_place_en)) ){
                holder.tvShopNameTC .setVisibility(View.VISIBLE);
                holder.tvShopNameTC .setText(R.string.shop_name_mira_place_tc);
            }
        }else{
            if(item.namesObj != null){
                holder.tvShopName.setVisibility(View.VISIBLE);
                if ("en".equalsIgnoreCase(Language.getLanguage(mContext.get()))) {
                    holder.tvShopName.setText(item.namesObj.name_en);
                    if (item.namesObj.name_tc != null && !item.namesObj.name_tc.equalsIgnoreCase(item.namesObj.name_en)) {
                        holder.tvShopNameTC.setText(item.namesObj.name_tc);
                        holder.tvShopNameTC.setVisibility(View.VISIBLE);
                    }
                }else if ("tc".equalsIgnoreCase(Language.getLanguage(mContext.get()))) {
                    holder.tvShopName.setText(item.namesObj.name_tc);
                } else {
                    holder.tvShopName.setText(item.namesObj.name_sc);
                }
            }else{
                // Without a names object the text is cleared, and the line stays hidden from the
                // reset above.
                holder.tvShopName.setText("");
            }
        }
        holder.tvGiftName.setText(item.name);
        // The accent colour is set on every bind because the unusable branch switches the name to
        // black.
        holder.tvGiftName.setTextColor(mContext.get().getResources().getColor(R.color.accent));
        // The points line appears only when getRedemptionPoint() is positive; zero or a negative
        // value clears it.
        if(item.getRedemptionPoint() > 0)
            holder.tvPointRequired.setText(String.format(Language.getString("bonus_point_value", mContext.get()), item.redemptionPt));
        else
            holder.tvPointRequired.setText(null);
        Glide.with(mContext.get()).load(item.thumburl).into(holder.ivImage);


        // A transparent reset undoes the grey background a recycled unusable row may carry.
        holder.layout.setBackgroundColor(mContext.get().getResources().getColor(R.color.transparent));
        holder.tvOverlay.setVisibility(View.GONE);
        // Same usability rule as the coupon list: expired, stock exactly "0", or ineligible while
        // an active member is logged in.
        if (item.expired || "0".equalsIgnoreCase(item.currentStock) || (!item.isEligible && ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive())){
            // expire 처리
            holder.layout.setOnClickListener(null);
            holder.tvOverlay.setVisibility(View.VISIBLE);
            holder.layout.setBackgroundColor(Color.parseColor("#C5C5C5"));
            String str = "";
            if(item.expired){
                str = Language.getString("expired", mContext.get());
            }else if("0".equalsIgnoreCase(item.currentStock)){
                str = Language.getString("out_of_stock", mContext.get());
            }else{
                str = Language.getString("not_available", mContext.get());
            }

            holder.tvOverlay.setText(str);
            holder.tvGiftName.setTextColor(mContext.get().getResources().getColor(R.color.mira_black));
        } else {
            // The tag is the item's id rather than the item, so the click listener receives the
            // id.
            holder.layout.setTag(item.id);
            holder.layout.setOnClickListener(listener);
        }

        holder.tvNormalTag.setText(item.normalLabel);
        holder.tvVIPTag.setText(item.vipLabel);

        // The normal tag needs only a non-empty label, while the VIP tag also needs isVIP().
        holder.tvNormalTag.setVisibility((item.normalLabel != null && !item.normalLabel.isEmpty()) ?  View.VISIBLE : View.GONE);
        holder.llVIPTag.setVisibility((item.vipLabel != null && item .isVIP() && !item.vipLabel.isEmpty()) ?  View.VISIBLE : View.GONE);

        // stack the tags vertically when they don't fit side by side
        int len = holder.tvNormalTag.getText().length() + holder.tvVIPTag.getText().length();
        // Orientation is only recomputed when the VIP tag shows; otherwise llTags keeps whatever
        // orientation it last had.
        if(holder.llVIPTag.getVisibility() == View.VISIBLE) {
            // The row's getWidth is 0 before its first layout. In that
            // case the combined text length of 27 characters decides instead. 10 px is kept as
            // slack.
            int maxWidth = holder.layout.getWidth() - holder.layout.getPaddingLeft() - holder.layout.getPaddingRight() - 10;
            // UNSPECIFIED measurement yields each tag's natural width. For example, with a row
            // width of 300, VIP at 180 and normal at 140, the sum of 320 exceeds 300, so the tags
            // stack vertically.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.llVIPTag.measure(unspecified, unspecified);
            holder.tvNormalTag.measure(unspecified, unspecified);
            // A hidden normal tag counts as zero width.
            int normalWidth = holder.tvNormalTag.getVisibility() == View.VISIBLE ? holder.tvNormalTag.getMeasuredWidth() : 0;
            if ((maxWidth <= 0 && len > 27) || (maxWidth > 0 && (holder.llVIPTag.getMeasuredWidth() +
                    normalWidth > maxWidth)))
                holder.llTags.setOrientation(LinearLayout.VERTICAL);
            else
                holder.llTags.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public int getItemCount() {
        if(mData != null)
            return mData.size();

        return 0;
    }

    /**
     * Holds the row's child views, looked up once per inflated layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvShopNameTC, tvShopName, tvGiftName, tvPointRequired;
        ImageView ivImage;
        TextView tvOverlay, tvNormalTag, tvVIPTag;
        RelativeLayout layout;
        LinearLayout llTags, llVIPTag;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvShopNameTC = itemView.findViewById(R.id.tv_item_gift_shop_name_tc);
            tvShopName = itemView.findViewById(R.id.tv_item_gift_shop_name);
            tvGiftName = itemView.findViewById(R.id.tv_item_gift_name);
            tvPointRequired = itemView.findViewById(R.id.tv_item_gift_points);
            ivImage = itemView.findViewById(R.id.iv_item_image);
            tvOverlay = itemView.findViewById(R.id.tv_item_image_overlay);
            layout = itemView.findViewById(R.id.rl_item_container);
            llTags = itemView.findViewById(R.id.ll_tags);
            tvNormalTag = itemView.findViewById(R.id.tv_normalTag);
            llVIPTag = itemView.findViewById(R.id.ll_vipTag);
            tvVIPTag = itemView.findViewById(R.id.tv_vipTag);
        }
    }
}
