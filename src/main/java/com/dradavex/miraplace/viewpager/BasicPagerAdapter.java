package com.dradavex.miraplace.viewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * A PagerAdapter over a list that recycles its page views: getView gets a view to reuse (or null,
 * then it inflates one and adds it to the pager itself) and binds it to the position.
 */
public abstract class BasicPagerAdapter<T> extends PagerAdapter {
    protected ArrayList<T> dataList;
    private final ArrayList<View> recycled = new ArrayList<>();

    public void setValue(ArrayList<T> list) {
        dataList = list;
    }

    protected abstract View getView(View convertView, int position, ViewPager container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        if (convertView != null) container.addView(convertView);
        return getView(convertView, position, (ViewPager) container);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycled.add((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
