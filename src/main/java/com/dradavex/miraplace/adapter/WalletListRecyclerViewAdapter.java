/*
 * Binds MiraWalletListItem entries to gift cards showing name, reservation date and thumbnail.
 * Each bind resets the shared visual state, then applies one of three cases: picked items get a
 * redeemed overlay, grey background and no click listener; expired items get an expired overlay;
 * the rest show plainly. Expired and active cards carry the item id as the container tag for the
 * caller's click listener.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.dradavex.miraplace.api.ApiResultClass.MiraWalletListItem;
import com.dradavex.miraplace.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WalletListRecyclerViewAdapter extends RecyclerView.Adapter<WalletListRecyclerViewAdapter.ViewHolder> {
    WeakReference<Context> mContext;
    ArrayList<MiraWalletListItem> mData;
    View.OnClickListener listener;

    public WalletListRecyclerViewAdapter(Context context,  ArrayList<MiraWalletListItem> data, View.OnClickListener listener) {
        this.mContext = new WeakReference<>(context);

        // A null list becomes empty; setData does the same and does not notify the adapter.
        if(data != null){
            this.mData = data;
        }else{
            this.mData = new ArrayList<>();
        }

        this.listener = listener;
    }

    public void setData(ArrayList<MiraWalletListItem> data){
        if(data != null){
            this.mData = data;
        }else{
            this.mData = new ArrayList<>();
        }
    }

    @Override
    public WalletListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the item root's XML layout attributes
        // apply.
        View view = LayoutInflater.from(mContext.get()).inflate(R.layout.item_gift_list_item, parent, false);

        return new WalletListRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WalletListRecyclerViewAdapter.ViewHolder holder, int position) {
        MiraWalletListItem item = mData.get(position);

        // Both shop-name views stay hidden in this list.
        holder.tvShopNameTC.setVisibility(View.GONE);
        holder.tvShopName.setVisibility(View.GONE);

        holder.tvGiftName.setText(item.name);
        // Name color, background and overlay are reset on each bind because the picked state
        // changes them and holders are recycled.
        holder.tvGiftName.setTextColor(mContext.get().getResources().getColor(R.color.accent));

        try {
            // reserveDT is parsed as a long and passed to Utility.convertMillisToDate with pattern
            // dd/MM/yyyy, then placed in the localized reservation_date template; a null,
            // non-numeric or otherwise failing value leaves the text empty.
            String date = Utility.convertMillisToDate(Long.parseLong(item.reserveDT), "dd/MM/yyyy");
            holder.tvPointRequired.setText(String.format(Language.getString("reservation_date", mContext.get()),date));
        }catch(Exception e){
            holder.tvPointRequired.setText("");
        }

        Glide.with(mContext.get()).load(item.thumbURL).into(holder.ivImage);

        holder.layout.setBackgroundColor(mContext.get().getResources().getColor(R.color.transparent));
        holder.tvOverlay.setVisibility(View.GONE);

        // isPicked is checked first, so an item both picked and expired shows as redeemed.
        if(item.isPicked){
            // Removing the listener makes redeemed items untappable; their tag is left as it was.
            holder.layout.setOnClickListener(null);
            holder.tvOverlay.setVisibility(View.VISIBLE);
            holder.layout.setBackgroundColor(Color.parseColor("#C5C5C5"));
            holder.tvGiftName.setTextColor(mContext.get().getResources().getColor(R.color.mira_black));
            holder.tvOverlay.setText(Language.getString("redeemed", mContext.get()));
        }
        else if(item.isExpired){
            // Expired items stay tappable with the id tag, only gaining the overlay.
            holder.layout.setTag(item.id);
            holder.layout.setOnClickListener(listener);
            holder.tvOverlay.setVisibility(View.VISIBLE);
            holder.tvOverlay.setText(Language.getString("expired", mContext.get()));
        }else {
            holder.layout.setTag(item.id);
            holder.layout.setOnClickListener(listener);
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
        TextView tvShopNameTC;
        TextView tvShopName;
        TextView tvGiftName;
        TextView tvPointRequired;
        ImageView ivImage;
        TextView tvOverlay;
        RelativeLayout layout;

        public ViewHolder(View view) {
            super(view);
            tvShopNameTC = view.findViewById(R.id.tv_item_gift_shop_name_tc);
            tvShopName = view.findViewById(R.id.tv_item_gift_shop_name);
            tvGiftName = view.findViewById(R.id.tv_item_gift_name);
            tvPointRequired = view.findViewById(R.id.tv_item_gift_points);
            ivImage = view.findViewById(R.id.iv_item_image);
            tvOverlay = view.findViewById(R.id.tv_item_image_overlay);

            layout = view.findViewById(R.id.rl_item_container);
        }
    }
}
