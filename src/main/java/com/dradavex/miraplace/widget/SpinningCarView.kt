/*
 * Shows a car image over three stacked image layers that can spin endlessly. Construction inflates
 * widget_spinning_car_view into this FrameLayout, looks up the four ImageViews and builds one
 * rotation animator per layer. startSpinning and pauseSpinning drive all three animators together.
 * The first and third layers each complete a turn every 6 seconds in opposite directions, while
 * the second turns at half that speed.
 */
package com.dradavex.miraplace.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.dradavex.miraplace.R

class SpinningCarView : FrameLayout {

    companion object {
        /**
         * These values serve as animator durations in milliseconds: 6000 ms per turn is about 60
         * degrees per second, and 12000 ms is about 30.
         */
        private const val FIRST_LAYER_FREQUENCY = 6000L
        private const val SECOND_LAYER_FREQUENCY = 12000L
        private const val THIRD_LAYER_FREQUENCY = 6000L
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
        inflate(context, R.layout.widget_spinning_car_view, this)
        // The lateinit fields are assigned only here, and startSpinning and pauseSpinning depend
        // on the animators built below.
        ivCar = findViewById(R.id.iv_spinning_car_car)
        ivFirstLayer = findViewById(R.id.iv_spinning_car_layer_1)
        ivSecondLayer = findViewById(R.id.iv_spinning_car_layer_2)
        ivThirdLayer = findViewById(R.id.iv_spinning_car_layer_3)

        // Given a single value, ofFloat animates the rotation property from its current value up
        // to 359.99 degrees. INFINITE with RESTART jumps back to the start angle on each cycle,
        // and the linear interpolator keeps the speed constant through the turn.
        firstLayerAnimator = ObjectAnimator.ofFloat(ivFirstLayer, "rotation", 359.99f).apply {
            duration = FIRST_LAYER_FREQUENCY
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
        }

        secondLayerAnimator = ObjectAnimator.ofFloat(ivSecondLayer, "rotation", 359.99f).apply {
            duration = SECOND_LAYER_FREQUENCY
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
        }

        // The negative end value turns this layer the opposite way to the other two.
        thirdLayerAnimator = ObjectAnimator.ofFloat(ivThirdLayer, "rotation", -359.99f).apply {
            duration = THIRD_LAYER_FREQUENCY
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
        }
    }

    private lateinit var ivCar: ImageView

    private lateinit var ivFirstLayer: ImageView

    private lateinit var ivSecondLayer: ImageView

    private lateinit var ivThirdLayer: ImageView

    private lateinit var firstLayerAnimator: ObjectAnimator

    private lateinit var secondLayerAnimator: ObjectAnimator

    private lateinit var thirdLayerAnimator: ObjectAnimator

    fun startSpinning() {
        firstLayerAnimator.start()
        secondLayerAnimator.start()
        thirdLayerAnimator.start()
    }

    /**
     * pause holds each layer at its current angle until its animator is resumed or started again.
     */
    fun pauseSpinning() {
        firstLayerAnimator.pause()
        secondLayerAnimator.pause()
        thirdLayerAnimator.pause()
    }
}
