/*
 * Fills a circle centered in the view with a color given as a resource ID, either from XML or
 * through setColor, and resolved to an actual color at draw time.
 */
package com.dradavex.miraplace.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.getColorCompat

class ColoredCircleView : View {
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var color = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val typedArray =  context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ColoredCircleView,
                0, 0
        )

        try {
            // Stores a resource ID rather than a color value, falling back to R.color.accent when
            // the attribute is absent.
            color = typedArray.getResourceId(R.styleable.ColoredCircleView_circleColor, R.color.accent)
        } finally {
            typedArray.recycle()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An ID of 0, as left by the one- and three-argument constructors, skips the lookup, so
        // the paint keeps its current color.
        if (color != 0) paint.color = getColorCompat(color)
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), (width / 2).toFloat(),paint)
    }

    fun setColor(colorResourceID: Int){
        this.color = colorResourceID
        invalidate()
    }
}
