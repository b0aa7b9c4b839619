/*
 * A background view with a fixed aspect ratio that inflates its layout and drives five endlessly
 * repeating animators. Two images blink by fading their alpha back and forth, and three ring
 * images spin at different constant speeds. Every constructor routes to init, which builds the
 * animators once but does not start them. Callers use startAnimation to run them and
 * pauseAnimation to halt them.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dradavex.miraplace.R
import com.dradavex.miraplace.widget.FitWidthConstraintLayout

class SmartParkingMainBgAnimationView : FitWidthConstraintLayout {

    /**
     * All three constructors run init, so every lateinit field below is assigned whichever one is
     * used.
     */
    constructor(context: Context) : super(context) { init(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs, defStyleAttr) }

    companion object {

        private const val TEXT_ALPHA = 0.7f
        /**
         * Durations are milliseconds for one direction; with REVERSE a full text blink is 350 ms
         * to fade and 350 ms back, 700 ms in all, and the map takes 1200 ms.
         */
        private const val TEXT_BLINK_FREQUENCY = 350L

        private const val MAP_ALPHA = 0.7f
        private const val MAP_BLINK_FREQUENCY = 600L

        /**
         * Each value is the time for one full turn: the inner ring takes 40 s, the middle 12 s and
         * the outer 6 s, so the outer spins about 6.7 times as fast as the inner.
         */
        private const val INNER_CIRCLE_FREQUENCY = 40000L
        private const val MIDDLE_CIRCLE_FREQUENCY = 12000L
        private const val OUTER_CIRCLE_FREQUENCY = 6000L

    }

    private lateinit var ivText: ImageView
    private lateinit var ivMap: ImageView

    private lateinit var ivInnerCircle: ImageView
    private lateinit var ivMiddleCircle: ImageView
    private lateinit var ivOuterCircle: ImageView

    private lateinit var textAnimator: ObjectAnimator
    private lateinit var mapAnimator: ObjectAnimator

    private lateinit var innerCircleAnimator: ObjectAnimator
    private lateinit var middleCircleAnimator: ObjectAnimator
    private lateinit var outerCircleAnimator: ObjectAnimator

    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        ConstraintLayout.inflate(context, R.layout.layout_smart_parking_main_bg_and_animation, this)

        aspectRatio = 0.9f

        ivText = this.findViewById(R.id.iv_smart_parking_main_anim_text)
        ivMap = this.findViewById(R.id.iv_smart_parking_main_anim_map)

        ivInnerCircle = this.findViewById(R.id.iv_smart_parking_main_anim_circle_1)
        ivMiddleCircle = this.findViewById(R.id.iv_smart_parking_main_anim_circle_3)
        ivOuterCircle = this.findViewById(R.id.iv_smart_parking_main_anim_circle_2)

        // With a single value the animator fades from the view's alpha at start time to 0.7, then
        // REVERSE brings it back.
        textAnimator = ObjectAnimator.ofFloat(ivText, "alpha", TEXT_ALPHA).setDuration(TEXT_BLINK_FREQUENCY)
        textAnimator.repeatCount = ObjectAnimator.INFINITE
        textAnimator.repeatMode = ObjectAnimator.REVERSE

        mapAnimator = ObjectAnimator.ofFloat(ivMap, "alpha", MAP_ALPHA).setDuration(MAP_BLINK_FREQUENCY)
        mapAnimator.repeatCount = ObjectAnimator.INFINITE
        mapAnimator.repeatMode = ObjectAnimator.REVERSE

        // The ring ends at 359.99 rather than 360, so on RESTART it jumps back to 0 by only 0.01
        // degrees. LinearInterpolator keeps the speed even, so the rings do not ease in and out at
        // each restart.
        innerCircleAnimator = ObjectAnimator.ofFloat(ivInnerCircle, "rotation", 359.99f).setDuration(INNER_CIRCLE_FREQUENCY)
        innerCircleAnimator.repeatCount = ObjectAnimator.INFINITE
        innerCircleAnimator.repeatMode = ObjectAnimator.RESTART
        innerCircleAnimator.interpolator = LinearInterpolator()

        middleCircleAnimator = ObjectAnimator.ofFloat(ivMiddleCircle, "rotation", 359.99f).setDuration(MIDDLE_CIRCLE_FREQUENCY)
        middleCircleAnimator.repeatCount = ObjectAnimator.INFINITE
        middleCircleAnimator.repeatMode = ObjectAnimator.RESTART
        middleCircleAnimator.interpolator = LinearInterpolator()

        outerCircleAnimator = ObjectAnimator.ofFloat(ivOuterCircle, "rotation", 359.99f).setDuration(OUTER_CIRCLE_FREQUENCY)
        outerCircleAnimator.repeatCount = ObjectAnimator.INFINITE
        outerCircleAnimator.repeatMode = ObjectAnimator.RESTART
        outerCircleAnimator.interpolator = LinearInterpolator()

    }

    /**
     * start() runs each animator from its beginning, so after pauseAnimation the rings and fades
     * begin again rather than continuing where they stopped.
     */
    fun startAnimation() {
        textAnimator.start()
        mapAnimator.start()
        innerCircleAnimator.start()
        middleCircleAnimator.start()
        outerCircleAnimator.start()
    }

    /**
     * Pausing does not reset alpha or rotation; the views hold whatever values they had at that
     * moment.
     */
    fun pauseAnimation() {
        textAnimator.pause()
        mapAnimator.pause()
        innerCircleAnimator.pause()
        middleCircleAnimator.pause()
        outerCircleAnimator.pause()
    }

}
