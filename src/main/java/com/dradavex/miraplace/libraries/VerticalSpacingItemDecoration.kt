/*
 * Draws coloured gaps in a vertical list. getItemOffsets reserves spacing px below each item
 * (below the last one only when showLast) and above the first when showFirst; onDraw fills exactly
 * those reserved strips, so the two must test the same conditions.
 */
package com.dradavex.miraplace.libraries

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Lines of spacing px in the given colour between the items of a vertical list, and, when asked,
 * above the first item and below the last.
 */
class VerticalSpacingItemDecoration(private val spacing: Int, color: Int, private val showFirst: Boolean, private val showLast: Boolean) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == 0 && showFirst) outRect.top = spacing
        // Example: with 5 items and showLast false, positions 0 to 3 get a bottom gap and position
        // 4 none; a view reporting NO_POSITION (-1) still gets one.
        if (position != state.itemCount - 1 || showLast) outRect.bottom = spacing
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == 0 && showFirst) c.drawRect(child.left.toFloat(), (child.top - spacing).toFloat(), child.right.toFloat(), child.top.toFloat(), paint)
            if (position != state.itemCount - 1 || showLast) c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + spacing).toFloat(), paint)
        }
    }
}
