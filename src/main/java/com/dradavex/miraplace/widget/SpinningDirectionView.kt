/*
 * Shows two concentric image rings that spin in opposite directions while the whole view is tilted
 * back. Construction inflates widget_spinning_direction_view, looks up the inner and outer
 * ImageViews, tilts the view and builds one endless rotation animator per ring. startSpinning and
 * pauseSpinning act on both animators together.
 */
package com.dradavex.miraplace.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.dradavex.miraplace.R

class SpinningDirectionView : FrameLayout {

    companion object {
        /**
         * These values serve as animator durations: 25000 ms per turn is about 14.4 degrees per
         * second for each ring.
         */
        private const val INNER_CIRCLE_FREQUENCY = 25000L
        private const val OUTER_CIRCLE_FREQUENCY = 25000L
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
        inflate(context, R.layout.widget_spinning_direction_view, this)
        ivInner = findViewById(R.id.iv_spinning_direction_inner)
        ivOuter = findViewById(R.id.iv_spinning_direction_outer)
        // Tilting the whole FrameLayout 70 degrees about its horizontal axis foreshortens both
        // rings into flat ellipses, so the spin appears to lie on a plane going away from the
        // viewer.
        rotationX = 70f
        // The inner ring runs to -359.99 degrees and the outer to +359.99, so the two
        // counter-rotate at the same speed, each repeating forever from its start angle.
        innerCircleAnimator = ObjectAnimator.ofFloat(ivInner, "rotation", -359.99f).apply {
            duration = INNER_CIRCLE_FREQUENCY
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
        }

        outerCircleAnimator = ObjectAnimator.ofFloat(ivOuter, "rotation", 359.99f).apply {
            duration = OUTER_CIRCLE_FREQUENCY
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
        }
    }

    private lateinit var ivInner: ImageView

    private lateinit var ivOuter: ImageView

    private lateinit var innerCircleAnimator: ObjectAnimator

    private lateinit var outerCircleAnimator: ObjectAnimator

    fun startSpinning() {
        innerCircleAnimator.start()
        outerCircleAnimator.start()
    }

    fun pauseSpinning() {
        innerCircleAnimator.pause()
        outerCircleAnimator.pause()
    }
}
