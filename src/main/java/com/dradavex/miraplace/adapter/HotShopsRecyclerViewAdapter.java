/*
 * Feeds a RecyclerView with shop images and titles that repeat endlessly. getItemCount reports
 * Integer.MAX_VALUE whenever data exists, and onBindViewHolder maps each adapter position back
 * into the list with a modulo. Each bound row's container carries the item id as its tag and uses
 * the one click listener given to the constructor. The Context is held weakly and fetched on every
 * inflate, image load and language check.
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
import com.dradavex.miraplace.api.ApiResultClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HotShopsRecyclerViewAdapter extends RecyclerView.Adapter<HotShopsRecyclerViewAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle;
        RelativeLayout layout;
        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_directory_hot_shop);
            tvTitle = itemView.findViewById(R.id.tv_directory_hot_shop);
            layout = itemView.findViewById(R.id.rl_item_container);
        }
    }

    ArrayList<ApiResultClass.IdNameAndImageUrlItem> mData;
    /**
     * Held weakly, so the adapter alone does not keep the Context reachable; every use goes
     * through get().
     */
    WeakReference<Context> mContext;

    public HotShopsRecyclerViewAdapter(Context c, ArrayList<ApiResultClass.IdNameAndImageUrlItem> data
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
     * Swaps the list reference and falls back to an empty list on null; it does not notify the
     * RecyclerView itself.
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
    public HotShopsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext.get()).inflate(R.layout.item_directory_hot_shops,null);
        return new HotShopsRecyclerViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HotShopsRecyclerViewAdapter.ViewHolder holder, int position) {
        // Returns early on an empty list, since position % 0 below would throw
        // ArithmeticException.
        if (mData.size() == 0) {
            return;
        }
        // Wraps the huge position into the list: with 3 shops, position 7 gives 7 % 3 = 1, the
        // second shop.
        ApiResultClass.IdNameAndImageUrlItem item = mData.get(position%mData.size());
        Glide.with(mContext.get()).load(item.imageURL).into(holder.ivImage);
        String title = item.name;
        // In English mode nameTC is added as a second line when it is non-empty and differs from
        // name ignoring case, so "Shop" with nameTC "SHOP" stays one line.
        if ("en".equalsIgnoreCase(Language.getLanguage(mContext.get()))) {
            if (item.nameTC != null && item.nameTC.length() > 0 && !item.nameTC.equalsIgnoreCase(item.name)) {
                title = title + "\n" + item.nameTC;
            }
        }
        holder.tvTitle.setText(title);
        // The id tag lets the single shared listener tell rows apart.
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
