package com.dradavex.miraplace.extensions

import android.text.TextPaint
import android.text.style.URLSpan

/** A link span drawn without the underline. */
class URLSpanNoUnderline(url: String?) : URLSpan(url) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
