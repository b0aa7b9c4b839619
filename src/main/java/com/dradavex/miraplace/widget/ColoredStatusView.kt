/*
 * Shows a status as a colored circle beside a text label, driven by two observable properties.
 * Assigning color passes the resource id to the circle and resolves it for the text color, and
 * assigning text sets the label. init inflates the children in every constructor, so the
 * properties may only be assigned after construction. setFull, setAvailable and updateStatus are
 * presets that set color first and then text.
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

class ColoredStatusView : LinearLayout {

    private lateinit var ccvCircle: ColoredCircleView
    private lateinit var tvStatus: TextView

    /**
     * Delegates.observable does not call the callback for the initial empty value, so tvStatus is
     * not touched before init has run.
     */
    var text: String by Delegates.observable("") { _, _, newValue ->
        tvStatus.text = newValue
    }

    /**
     * Holds a color resource id, not a color value; getColorCompat resolves it for the text.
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
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.ColoredStatusView, defStyleAttr, 0)
        // Reads the styleable's first attribute in pixels, falling back to 12.dp(); recycle runs
        // in finally so the TypedArray is released even if reading throws.
        val textSize = try {
            typedArray.getDimensionPixelSize(0, 12.dp())
        } finally {
            typedArray.recycle()
        }
        orientation = HORIZONTAL
        setPadding(6.dp(), 0, 6.dp(), 0)
        // Inflation adds the layout's children to this view, so the findViewById lookups below
        // must come after it.
        inflate(context, R.layout.widget_colored_status, this)
        ccvCircle = findViewById(R.id.ccv_colored_status)
        tvStatus = findViewById(R.id.tv_colored_status)
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
    }

    fun setFull() {
        color = R.color.mira_scarlet
        text = context.getLanguageString("smart_parking_full")
    }

    /**
     * Green with the given count text while places are left, else the red "full" look. The kind
     * flags (hourly, VIP) do not change the look.
     */
    fun updateStatus(available: Int, availableText: String, isHourly: Boolean, isVIP: Boolean) {
        if (available > 0) {
            setAvailable()
            text = availableText
        } else {
            setFull()
        }
    }

    fun setAvailable() {
        color = R.color.mira_green
        text = context.getLanguageString("smart_parking_available")
    }
}
