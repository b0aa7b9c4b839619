/*
 * Draws a two-line chevron pointing left, up, right or down, styled from XML attributes and
 * changeable at runtime. The underscore fields hold the state that init fills without requesting a
 * redraw. The public properties write those same fields and call invalidate, so the next onDraw
 * picks up the new value. Every constructor runs init, so the attribute defaults always replace
 * the field initializers.
 */
package com.dradavex.miraplace.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getColorCompat

class ArrowView : View {

    /** [Paint] to draw arrow */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Holds one of the ARROW_DIRECTION constants; any other value makes onDraw draw nothing.
     */
    private var arrowDirection_ = ARROW_DIRECTION_RIGHT

    private var arrowWidth_ = 1.dp()

    private var arrowColor_ = 0

    /** Current direction of the arrow */
    var arrowDirection: Int
        get() = arrowDirection_
        set(value) {
            arrowDirection_ = value
            invalidate()
        }

    /** Width of the arrow */
    var arrowWidth: Int
        get() = arrowWidth_
        set(value) {
            arrowWidth_ = value
            invalidate()
        }

    /** Color of the arrow */
    var arrowColor: Int
        get() = arrowColor_
        set(value) {
            arrowColor_ = value
            invalidate()
        }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * Reads direction, stroke width in pixels and color from the ArrowView styleable, falling back
     * to right, 1dp and the accent color; the typed array is recycled in finally even if a read
     * throws.
     */
    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ArrowView, 0, 0)
        try {
            arrowDirection_ = typedArray.getInt(R.styleable.ArrowView_arrowDirection, ARROW_DIRECTION_RIGHT)
            arrowWidth_ = typedArray.getDimensionPixelSize(R.styleable.ArrowView_arrowWidth, 1.dp())
            arrowColor_ = typedArray.getColor(R.styleable.ArrowView_arrowColour, getColorCompat(R.color.accent))
        } finally {
            typedArray.recycle()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Stroke width and color are copied into the shared Paint on every draw, so a setter's
        // change appears after its invalidate.
        paint.strokeWidth = arrowWidth.toFloat()
        paint.color = arrowColor

        // The arrow spans the middle half of the width and the full height, so a 40 px wide view
        // draws between x = 10 and x = 30.
        val hMargin = width / 4
        val left = hMargin.toFloat()
        val top = 0f
        val right = (width - hMargin).toFloat()
        val bottom = height.toFloat()
        val centerHeight = height / 2f
        val centerWidth = width / 2f

        if (arrowDirection== ARROW_DIRECTION_LEFT) {
            canvas?.drawLine(left, centerHeight, right, top, paint)
            canvas?.drawLine(left, centerHeight, right, bottom, paint)
        } else if (arrowDirection== ARROW_DIRECTION_TOP) {
            canvas?.drawLine(left, bottom, centerWidth, top, paint)
            canvas?.drawLine(centerWidth, top, right, bottom, paint)
        } else if (arrowDirection== ARROW_DIRECTION_RIGHT) {
            // Both lines meet at the middle of the right side, forming ">"; the other branches
            // mirror or rotate this shape within the same box.
            canvas?.drawLine(left, top, right, centerHeight, paint)
            canvas?.drawLine(left, bottom, right, centerHeight, paint)
        } else if (arrowDirection== ARROW_DIRECTION_BOTTOM) {
            canvas?.drawLine(left, top, centerWidth, bottom, paint)
            canvas?.drawLine(right, top, centerWidth, bottom, paint)
        }
    }

    companion object {
        const val ARROW_DIRECTION_LEFT = 0
        const val ARROW_DIRECTION_TOP = 1
        const val ARROW_DIRECTION_RIGHT = 2
        const val ARROW_DIRECTION_BOTTOM = 3
    }

}
