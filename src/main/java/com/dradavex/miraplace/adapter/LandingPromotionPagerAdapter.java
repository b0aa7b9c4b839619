/*
 * Supplies a ViewPager with promotion images that cycle endlessly, together with page-indicator
 * icons. setValueList stores the list through the base class and builds one indicator drawable per
 * item. getCount then reports Integer.MAX_VALUE while getIconCount reports the real size, so the
 * indicator has one dot per promotion. getView reuses a recycled page through its ViewHolder tag
 * and folds the position back into the list with a modulo. setValueList must run before
 * getIconResId, which reads the icon array it builds.
 */
package com.dradavex.miraplace.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.viewpager.BasicPagerAdapter;
import com.dradavex.miraplace.viewpager.IconPagerAdapter;

import java.util.ArrayList;

public class LandingPromotionPagerAdapter extends BasicPagerAdapter<ApiResultClass.IdNameAndImageUrlItem> implements IconPagerAdapter {

    private Context mContext;
    private SparseIntArray iconArray;
    private int res[];

    public LandingPromotionPagerAdapter(Context context) {
        mContext = context;
    }

    /**
     * The list must be non-null, because its size is read right after it is stored.
     */
    public void setValueList(ArrayList<ApiResultClass.IdNameAndImageUrlItem> list) {
        super.setValue(list);
        int size = list.size();
        iconArray = new SparseIntArray(size);
        for (int i=0; i<size; ++i) {
            iconArray.put(i, R.drawable.icon_indicator_dot);
        }
    }

    public void setOnClickListener(View.OnClickListener l) {
        listener = l;
    }

    View.OnClickListener listener;

    @Override
    protected View getView(View convertView, int position, ViewPager container) {
        View view = convertView;
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.vp_item_landing_promotion, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView)view.findViewById(R.id.iv_image);
            view.setTag(viewHolder);
            // Only a freshly inflated page is added to the container; a reused view is rebound in
            // place.
            container.addView(view);
        }
        else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // No matter what position is, refine it with actual bound size.
        int pos = position % dataList.size();

        Glide.with(mContext).load(dataList.get(pos).imageURL).into(viewHolder.imageView);
        viewHolder.imageView.setOnClickListener(listener);
        return view;
    }

    @Override
    public int getCount() {
        if (dataList != null && dataList.size() > 0) {
            return Integer.MAX_VALUE;
        }
        else {
            return 0;
        }
    }

    @Override
    public int getIconCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getIconResId(int index) {
        // Wraps the index the same way pages are wrapped, e.g. index 5 with 3 icons gives icon 2.
        return iconArray.get(index%iconArray.size());
    }


    private static class ViewHolder {
        public ImageView imageView;
    }
}
