/*
 * Draws a ring-shaped progress indicator: an unfilled arc with a filled arc on top whose sweep
 * scales with progress. Each public property stores its value and calls invalidate, and onDraw
 * recomputes the arc bounds from the current size and bar width. setProgress either sets the value
 * at once or runs an ObjectAnimator on the progress property. isAnimating is set there and cleared
 * by the animator's listener, and it decides whether a later call may start a new animation.
 */
package com.dradavex.miraplace.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getColorCompat

class CircularProgressBar : View {

    /** [Paint] to draw progress bar */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var barWidth_ = 16.dp()

    /** Width of the progress bar */
    var barWidth: Int
        get() = barWidth_
        set(value) {
            barWidth_ = value
            invalidate()
        }

    /** [RectF] to draw arc */
    private val rect = RectF()

    /** Start progress of the bar */
    var startProgress = 0
        set(value) {
            field = value
            invalidate()
        }

    /** End progress of the bar */
    var endProgress = 360
        set(value) {
            field = value
            invalidate()
        }

    private var unfilledColor_ = 0

    /** Color of the unfilled section of the bar */
    var unfilledColor: Int
        get() = unfilledColor_
        set(value) {
            unfilledColor_ = value
            invalidate()
        }

    private var filledColor_ = 0

    /** Color of the filled section of the bar */
    var filledColor: Int
        get() = filledColor_
        set(value) {
            filledColor_ = value
            invalidate()
        }

    private var progress_ = 0f

    /** Progress of the bar */
    var progress: Float
        get() = progress_
        set(value) {
            progress_ = value
            invalidate()
        }

    /** [ObjectAnimator] to animate progress bar */
    var animator: ObjectAnimator? = null

    /** State flag for animation */
    var isAnimating: Boolean = false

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
     * Every constructor calls init, so these defaults, including 12dp for the bar, replace the
     * field initializers; progress goes through its setter and so requests a redraw.
     */
    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        val attributeArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyleAttr, 0)
        try {
            barWidth_ = attributeArray.getDimensionPixelSize(R.styleable.CircularProgressBar_barWidth, 12.dp())
            unfilledColor_ = attributeArray.getColor(R.styleable.CircularProgressBar_unfilledColour, getColorCompat(R.color.progress_bar_unfilled))
            filledColor_ = attributeArray.getColor(R.styleable.CircularProgressBar_filledColour, getColorCompat(R.color.accent))
            progress = attributeArray.getFloat(R.styleable.CircularProgressBar_progress, 0f)
        } finally {
            attributeArray.recycle()
        }
    }

    @Suppress("CascadeIf")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // draw unfilled section
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = barWidth.toFloat()

        // position rectf
        val margin = 1.dp()
        rect.apply {
            // Canvas strokes are centered on the path, so insetting by half the bar width plus a
            // 1dp margin keeps the ring inside the view; a 12 px bar with a 2 px margin starts the
            // rect at 8 px.
            left = barWidth / 2 + 0f + margin
            top = barWidth / 2 + 0f + margin
            right = width.toFloat() - barWidth / 2 - margin
            bottom = height.toFloat() - barWidth / 2 - margin
        }

        // draw unfilled state
        paint.color = unfilledColor
        // Angles are in degrees, and subtracting 90 moves angle 0 from the right-hand side to the
        // top.
        canvas?.drawArc(rect, (startProgress.toFloat() - 90), endProgress.toFloat(), false, paint)

        // draw filled state according to progress
        paint.color = filledColor
        // The sweep is the start-to-end span times progress, so progress acts as a fraction: with
        // 0 and 360 and progress 0.25, the filled arc covers 90 degrees clockwise from the top.
        canvas?.drawArc(rect, (startProgress.toFloat()) - 90, (endProgress - startProgress) * progress, false, paint)
    }

    /**
     * Shows a new progress value, animated over 800 ms when animate is true; force lets a call
     * replace a running animation.
     */
    fun setProgress(progress: Float, animate: Boolean, force: Boolean) {
        // do not allow if current animation is still running
        if (isAnimating && !force) {
            // The field is written without invalidate, and the running animation's end or cancel
            // listener later sets that animation's own target.
            this.progress_ = progress
        } else {
            if (!animate) {
                this.progress = progress
            } else {
                // reset and cancel animator
                this.progress = 0f
                animator?.cancel()

                // The name "progress" resolves to the Float setter generated for the progress
                // property, so every animation frame triggers invalidate.
                animator = ObjectAnimator.ofFloat(this, "progress", progress).also {
                    it.duration = 800
                    it.addListener(object : AnimatorListenerAdapter() {
                        // Both end and cancel clear the flag and set the final target, so the bar
                        // settles on the requested value even when interrupted.
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            isAnimating = false
                            this@CircularProgressBar.progress = progress
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            super.onAnimationCancel(animation)
                            isAnimating = false
                            this@CircularProgressBar.progress = progress
                        }
                    })
                    it.interpolator = DecelerateInterpolator()
                    isAnimating = true
                    it.start()
                }
            }
        }
    }

}
