package com.dradavex.miraplace.viewpager;

/**
 * A pager adapter that gives an indicator icon for each of its real items.
 */
public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();

    int getIconCount();
}
