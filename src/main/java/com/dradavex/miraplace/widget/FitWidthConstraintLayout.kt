/*
 * Forces a ConstraintLayout's height from its width. aspectRatio is read from XML or set in code,
 * and onMeasure turns it into exact width and height specs before the normal constraint pass runs.
 */
package com.dradavex.miraplace.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.dradavex.miraplace.R
import kotlin.math.roundToInt

/**
 * The mirror of FitHeightConstraintLayout: the height follows from the given width, height =
 * width / aspectRatio (styleable AspectRatio). Zero or negative measures normally.
 */
open class FitWidthConstraintLayout : ConstraintLayout {

    var aspectRatio: Float = 0f
        set(value) {
            field = value
            // A new ratio changes the measured height, so a layout is requested.
            requestLayout()
        }

    constructor(context: Context) : super(context) { }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Only this constructor reads the attribute. The other two leave aspectRatio at 0 and
        // measure normally until it is set.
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
            // Only the size of the incoming width spec is used, whatever its mode. Example: 1080
            // px with aspectRatio 1.5 gives exact specs of 1080 and 720.
            val width = MeasureSpec.getSize(widthMeasureSpec)
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((width / aspectRatio).roundToInt(), MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
