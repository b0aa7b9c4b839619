/*
 * Lists shops in a finite RecyclerView, each row showing the name, a phone number and, in English
 * mode, an optional second-language name. onBindViewHolder stores the phone in the phone view's
 * tag and attaches a click handler that opens the dialer with that number. The row container
 * carries the shop id for the shared listener. Row views are inflated against the parent without
 * being attached, so layout parameters from the item XML apply.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShopListRecyclerViewAdapter extends RecyclerView.Adapter<ShopListRecyclerViewAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvShopName;
        TextView tvShopNameTC;
        TextView tvPhone;
        TextView tvAddress;
        RelativeLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
            tvShopNameTC = itemView.findViewById(R.id.tv_item_shop_name_tc);
            tvShopName = itemView.findViewById(R.id.tv_item_shop_name);
            tvPhone = itemView.findViewById(R.id.tv_item_shop_tel);
            layout = itemView.findViewById(R.id.rl_item_container);
        }
    }

    ArrayList<ApiResultClass.ShopDetailItem> mData;
    WeakReference<Context> mContext;

    public ShopListRecyclerViewAdapter(Context c, ArrayList<ApiResultClass.ShopDetailItem> data
            , View.OnClickListener l) {
        mContext = new WeakReference<>(c);
        if (data != null) {
            this.mData = data;
        } else {
            this.mData = new ArrayList<>();
        }
        listener = l;
    }

    public void setData(ArrayList<ApiResultClass.ShopDetailItem> data) {
        if (data != null) {
            this.mData = data;
        } else {
            this.mData = new ArrayList<>();
        }
    }

    @Override
    public ShopListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext.get()).inflate(R.layout.item_directory_shop_item, parent, false);
        return new ShopListRecyclerViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ShopListRecyclerViewAdapter.ViewHolder holder, int position) {
        ApiResultClass.ShopDetailItem item = mData.get(position);
        // The phone view is made visible first and hidden afterwards for a null or empty number,
        // because a recycled holder may have been hidden by an earlier row.
        holder.tvPhone.setVisibility(View.VISIBLE);
        holder.tvPhone.setText(item.phone);
        // The click handler reads the number from this tag rather than from the bound item.
        holder.tvPhone.setTag(item.phone);
        if (item.phone == null || item.phone.length() == 0) {
            holder.tvPhone.setVisibility(View.GONE);
        }
        holder.tvShopName.setText(item.name);
        // Hidden by default on every bind, and shown again only when the checks below pass.
        holder.tvShopNameTC.setVisibility(View.GONE);
        if ("en".equalsIgnoreCase(Language.getLanguage(mContext.get()))) {
            // The second-language name appears only in English mode, when nameTC is non-empty and
            // differs from name ignoring case.
            if (item.nameTC != null && !item.nameTC.isEmpty() && !item.nameTC.equalsIgnoreCase(item.name)) {
                holder.tvShopNameTC.setVisibility(View.VISIBLE);
                holder.tvShopNameTC.setText(item.nameTC);
            }
        }
        holder.tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String tel = (String) v.getTag();
                    // ACTION_DIAL opens the dialer with "tel:" plus the number but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                    // If the weak reference was cleared, get() returns null and this line throws;
                    // the catch also covers a device with no activity that handles the intent.
                    mContext.get().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The shop id tag identifies the row for the listener passed to the constructor.
        holder.layout.setTag(item.id);
        holder.layout.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        if (mData != null) {
            return mData.size();
        } else {
            return 0;
        }
    }


    View.OnClickListener listener;
}
