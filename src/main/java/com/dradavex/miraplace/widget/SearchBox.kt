package com.dradavex.miraplace.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

/**
 * A one-line search field. With setOverlay, the overlay view shows while the field has focus;
 * removeOverlay hides it and hands the focus to the given view.
 */
class SearchBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val editText = EditText(context)
    private var overlay: View? = null
    private var focusTarget: View? = null

    init {
        editText.setSingleLine()
        editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) overlay?.visibility = View.VISIBLE
        }
    }

    fun setPlaceHolderText(text: String?) {
        editText.hint = text
    }

    fun setOverlay(overlay: View, focusTarget: View) {
        this.overlay = overlay
        this.focusTarget = focusTarget
    }

    fun removeOverlay() {
        overlay?.visibility = View.GONE
        editText.clearFocus()
        focusTarget?.requestFocus()
    }
}
