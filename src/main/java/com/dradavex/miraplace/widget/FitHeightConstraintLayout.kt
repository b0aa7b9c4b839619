/*
 * Makes a ConstraintLayout force its width to its measured height times aspectRatio when the ratio
 * is positive; otherwise it measures like a plain ConstraintLayout. The ratio comes from the
 * AspectRatio attribute or is set in code.
 */
package com.dradavex.miraplace.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.dradavex.miraplace.R
import kotlin.math.roundToInt

open class FitHeightConstraintLayout : ConstraintLayout {

    /**
     * The setter requests a new layout, so a changed ratio is applied on the next measure pass.
     */
    var aspectRatio: Float = 0f
        set(value) {
            field = value
            requestLayout()
        }

    constructor(context: Context) : super(context) { }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Only this constructor reads the AspectRatio attribute; the others start at 0, which
        // turns the fixed ratio off.
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.AspectRatio, 0, 0)
        try {
            aspectRatio = ta.getFloat(0, 0f)
        } finally {
            ta.recycle()
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (aspectRatio > 0) {
            // The width follows from the given height and the aspect ratio.
            val requiredHeight = MeasureSpec.getSize(heightMeasureSpec)
            // For example, a height of 200 with ratio 1.5 gives an exact width of 300, and a
            // height of 0 gives a width of 0; both dimensions are passed as EXACTLY.
            val requiredWidthMeasureSpec = MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(heightMeasureSpec) * aspectRatio).roundToInt(), MeasureSpec.EXACTLY)
            val requiredHeightMeasureSpec = MeasureSpec.makeMeasureSpec(requiredHeight, MeasureSpec.EXACTLY)

            super.onMeasure(requiredWidthMeasureSpec, requiredHeightMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
