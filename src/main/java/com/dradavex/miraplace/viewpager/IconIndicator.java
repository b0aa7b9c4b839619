/*
 * Mirrors a ViewPager's selection in a centred horizontal row of icons. setViewPager moves the
 * page-change subscription to the new pager, builds one ImageView per icon from the pager's
 * adapter, and selects the icon for the current item. After that, each page callback updates the
 * selection and is then passed on to the optional listener.
 */
package com.dradavex.miraplace.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.dradavex.miraplace.Configure;

/**
 * A row of icons, one per real item of the pager's IconPagerAdapter; the icon of the current page
 * (position modulo the icon count) is selected.
 */
public class IconIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public IconIndicator(Context context) {
        this(context, null);
    }

    public IconIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * The listener gets every pager callback, after the indicator has updated its own selection.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Unsubscribing from the previous pager keeps an old pager from moving this row after a
        // switch.
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        removeAllViews();
        // The pager must already have its adapter, and that adapter must implement
        // IconPagerAdapter, or this cast fails.
        IconPagerAdapter adapter = (IconPagerAdapter) pager.getAdapter();
        // The gap is 4 dp on each side; at a density of 2.5 that is (int) 10.0 = 10 px.
        int margin = (int) (4 * Configure.SCREEN_DENSITY);
        for (int i = 0; i < adapter.getIconCount(); i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            addView(icon, params);
        }
        // Marks the starting icon at once, because no page change has fired yet.
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        int count = getChildCount();
        // With 3 icons, page 7 selects icon 7 % 3 = 1. With no icons the loop never runs, so the
        // modulo is never evaluated.
        for (int i = 0; i < count; i++) getChildAt(i).setSelected(i == position % count);
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
