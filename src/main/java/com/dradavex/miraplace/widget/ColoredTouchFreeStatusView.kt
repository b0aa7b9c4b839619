/*
 * Shows a colored circle and a label, updated through the observable color and text properties,
 * with three presets for the on, off and locked states. It reads the ColoredStatusView styleable
 * for its text size, defaulting to 18.dp(), and inflates its own layout whose child ids match
 * those looked up in init.
 */
package com.dradavex.miraplace.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.dp
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.extensions.getLanguageString
import kotlin.properties.Delegates

class ColoredTouchFreeStatusView : LinearLayout {

    private lateinit var ccvCircle: ColoredCircleView
    private lateinit var tvStatus: TextView

    var text: String by Delegates.observable("") { _, _, newValue ->
        tvStatus.text = newValue
    }

    /**
     * This is a resource id, which is passed to the circle and also resolved for the text color.
     */
    var color: Int by Delegates.observable(0) { _, _, newValue ->
        ccvCircle.setColor(newValue)
        tvStatus.setTextColor(getColorCompat(newValue))
    }

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Reuses the ColoredStatusView attribute set, so the same XML attribute configures the
        // text size of both widgets.
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.ColoredStatusView, defStyleAttr, 0)
        val textSize = try {
            typedArray.getDimensionPixelSize(0, 18.dp())
        } finally {
            typedArray.recycle()
        }
        orientation = HORIZONTAL
        setPadding(6.dp(), 0, 6.dp(), 0)
        inflate(context, R.layout.widget_colored_touch_free_status, this)
        ccvCircle = findViewById(R.id.ccv_colored_status)
        tvStatus = findViewById(R.id.tv_colored_status)
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
    }

    /**
     * setOFF and setSuspended use the same scarlet color and differ only in the label.
     */
    fun setOFF() {
        color = R.color.mira_scarlet
        text = context.getLanguageString("touch_free_off")
    }

    fun setON() {
        color = R.color.mira_green
        text = context.getLanguageString("touch_free_on")
    }

    fun setSuspended() {
        color = R.color.mira_scarlet
        text = context.getLanguageString("touch_free_locked")
    }
}
