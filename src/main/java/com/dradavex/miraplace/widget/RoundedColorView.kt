/*
 * Draws a solid pill-shaped background whose fill color follows the view's pressed and enabled
 * state, and whose corners can each be made square. Styled attributes set the three colors and
 * four corner flags once at construction. setPressed and setEnabled then choose currentColor and
 * request a redraw. onDraw fills a rounded rectangle whose radius is half the height, then paints
 * a radius-sized square over each corner whose flag is false.
 */
package com.dradavex.miraplace.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.getColorCompat

class RoundedColorView : View {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
        // Missing attributes fall back to the theme and then to these defaults: accent for normal
        // and pressed, warm_grey for disabled, and rounded for every corner. recycle sits in
        // finally, so the TypedArray is released even if a read throws.
        context.theme.obtainStyledAttributes(attrs, R.styleable.RoundedColorView, defStyle, 0).apply {
            try {
                normalColor = getColor(R.styleable.RoundedColorView_backgroundViewNormalColor, context.getColorCompat(R.color.accent))
                pressedColor = getColor(R.styleable.RoundedColorView_backgroundViewPressedColor, context.getColorCompat(R.color.accent))
                disabledColor = getColor(R.styleable.RoundedColorView_backgroundViewDisabledColor, context.getColorCompat(R.color.warm_grey))
                roundTopLeft = getBoolean(R.styleable.RoundedColorView_backgroundViewRoundTopLeft, true)
                roundBottomLeft = getBoolean(R.styleable.RoundedColorView_backgroundViewRoundBottomLeft, true)
                roundTopRight = getBoolean(R.styleable.RoundedColorView_backgroundViewRoundTopRight, true)
                roundBottomRight = getBoolean(R.styleable.RoundedColorView_backgroundViewRoundBottomRight, true)
            } finally {
                recycle()
            }
        }

        // The color setters have already derived currentColor; this line makes the starting color
        // the normal one.
        currentColor = normalColor
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // A disabled view always paints disabledColor here, whatever currentColor holds.
        paint.color = if (isEnabled) currentColor else disabledColor

        // A radius of half the height makes the short ends full semicircles; for example, a 200x60
        // view gets radius 30.
        val radius = height.toFloat() / 2f
        rect.top = 0f
        rect.left = 0f
        rect.right = width.toFloat()
        rect.bottom = height.toFloat()
        canvas?.drawRoundRect(rect, radius, radius, paint)

        // For radius 30, a 30x30 square drawn at the top left covers the arc and leaves a sharp
        // corner; the three blocks below do the same for their own corners.
        if (!roundTopLeft) {
            rect.left = 0f
            rect.top = 0f
            rect.right = radius
            rect.bottom = radius
            canvas?.drawRect(rect, paint)
        }

        if (!roundBottomLeft) {
            rect.left = 0f
            rect.top = height - radius
            rect.right = radius
            rect.bottom = height.toFloat()
            canvas?.drawRect(rect, paint)
        }

        if (!roundTopRight) {
            rect.left = width - radius
            rect.top = 0f
            rect.right = width.toFloat()
            rect.bottom = radius
            canvas?.drawRect(rect, paint)
        }

        if (!roundBottomRight) {
            rect.left = width - radius
            rect.top = height - radius
            rect.right = width.toFloat()
            rect.bottom = height.toFloat()
            canvas?.drawRect(rect, paint)
        }
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // isPressed is read after super has stored the new state.
        currentColor = if (isPressed()) pressedColor else normalColor
        invalidate()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        currentColor = if (enabled) normalColor else disabledColor
        invalidate()
    }

    /**
     * Each color setter recomputes currentColor, with pressed taking priority over disabled, but
     * none calls invalidate, so the change appears on the next redraw.
     */
    var normalColor: Int = 0
    set(value) {
        field = value
        currentColor = if (isPressed()) pressedColor else if (!isEnabled) disabledColor else normalColor
    }

    var pressedColor: Int = 0
    set(value) {
        field = value
        currentColor = if (isPressed()) pressedColor else if (!isEnabled) disabledColor else normalColor
    }

    var disabledColor: Int = 0
    set(value) {
        field = value
        currentColor = if (isPressed()) pressedColor else if (!isEnabled) disabledColor else normalColor
    }

    private var currentColor: Int = 0

    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * A single RectF that every onDraw call reuses and overwrites for each shape it draws.
     */
    private var rect = RectF()

    var roundTopLeft: Boolean = true

    var roundBottomLeft: Boolean = true

    var roundTopRight: Boolean = true

    var roundBottomRight: Boolean = true
}
