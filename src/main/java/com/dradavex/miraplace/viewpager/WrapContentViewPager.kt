/*
 * A ViewPager whose height follows its tallest currently attached page instead of the height its
 * parent offers.
 */
package com.dradavex.miraplace.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.viewpager.widget.ViewPager

class WrapContentViewPager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var h = 0
        for(i in 0 until childCount){
            val child = getChildAt(i)
            // Measuring with an UNSPECIFIED height lets each page report its natural height; pages
            // of 120 and 300 px leave h at 300.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val childHeight = child.measuredHeight
            if (childHeight > h){
                h = childHeight
            }
        }
        // With no children, or only zero-height ones, h stays 0 and the parent's own height spec
        // is passed through unchanged.
        val newHeightMeasureSpec =
                if (h != 0) MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }
}
