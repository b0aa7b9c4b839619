package com.dradavex.miraplace.extensions

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputLayout
import com.dradavex.miraplace.libraries.MyLinkify
import java.util.regex.Pattern

fun View.setGone(gone: Boolean) {
    this.visibility = if (gone) View.GONE else View.VISIBLE
}

fun View.setInvisible(invisible: Boolean) {
    this.visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

fun View.setVisible() {
    this.visibility = View.VISIBLE
}

fun View.getColorCompat(@ColorRes colorRes: Int) : Int {
    return ContextCompat.getColor(context, colorRes)
}

fun View.getDrawableCompat(@DrawableRes drawableRes: Int) : Drawable? {
    return ContextCompat.getDrawable(context, drawableRes)
}

fun View.showKeyboard(context: Context) {
    try {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)

    } catch (e: Exception) {
        // Failures are logged and swallowed, so the keyboard simply does not appear.
        e.logDebug()
    }
}

fun View.hideKeyboard(context: Context?) {
    // A null context or a missing service does nothing.
    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * Only these four parent types are handled. Under any other parent the width is left unchanged.
 * Setting layoutParams again triggers a new layout, which changing the existing object alone does
 * not.
 */
fun View.changeViewWidth(widthInPixelOrConstant: Int) {
    if (this.parent is ConstraintLayout) {
        val layoutParams = this.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = widthInPixelOrConstant
        this.layoutParams = layoutParams
    } else if (this.parent is RelativeLayout) {
        val layoutParams = this.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = widthInPixelOrConstant
        this.layoutParams = layoutParams
    } else if (this.parent is LinearLayout) {
        val layoutParams = this.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = widthInPixelOrConstant
        this.layoutParams = layoutParams
    } else if (this.parent is FrameLayout) {
        val layoutParams = this.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = widthInPixelOrConstant
        this.layoutParams = layoutParams
    }
}

fun View.changeViewHeight(heightInPixelOrConstant: Int) {
    if (this.parent is ConstraintLayout) {
        val layoutParams = this.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.height = heightInPixelOrConstant
        this.layoutParams = layoutParams
    } else if (this.parent is RelativeLayout) {
        val layoutParams = this.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = heightInPixelOrConstant
        this.layoutParams = layoutParams
    } else if (this.parent is LinearLayout) {
        val layoutParams = this.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = heightInPixelOrConstant
        this.layoutParams = layoutParams
    } else if (this.parent is FrameLayout) {
        val layoutParams = this.layoutParams as FrameLayout.LayoutParams
        layoutParams.height = heightInPixelOrConstant
        this.layoutParams = layoutParams
    }
}

/**
 * Linkify the Hong Kong telephone numbers to TextView
 */
fun TextView.linkifyHKTelephoneNumbers() {
    // Matches a digit from 2, 3, 5, 6 or 9, three more digits, a digit or whitespace, then at
    // least three digits. Linkify puts the prefix in front of the match, so "2345 6789" becomes
    // "tel:+8522345 6789".
    Linkify.addLinks(this, Pattern.compile("[23569]\\d\\d\\d[\\d\\s]\\d{3,}"), "tel:+852")
}

/**
 * Linkify the websites in the TextView
 *
 * The application will open the web browser to browse this website
 */
fun TextView.linkifyWebsite() {
    Linkify.addLinks(this, Linkify.WEB_URLS)
}

/**
 * Linkify the given String with given scheme to TextView
 */
fun TextView.linkify(scheme: String, textToMatch: String) {
    Linkify.addLinks(
        this,
        Pattern.compile(textToMatch),
        scheme,
        object : Linkify.MatchFilter {

            // Each call builds a new filter, so only the first match in this TextView gets a link.
            var firstTime: Boolean = true

            override fun acceptMatch(s: CharSequence, start: Int, end: Int): Boolean {
                return if (firstTime) {
                    firstTime = false
                    true
                } else false
            }

        }, null
    )
}

/**
 * Linkify given String to customized webview
 */
fun TextView.linkifyToWebViewActivity(
    textToMatch: String,
    url: String?,
    firstAppearanceOnly: Boolean,
    toolbarTitle: String? = null,
    html: String? = null
) {
    // Every accepted match points to the same url, or to the fallback address when url is null.
    MyLinkify.addLinks(
        this,
        Pattern.compile(textToMatch),
        "",
        object : Linkify.MatchFilter {

            // Each call builds a new filter, so this flag is never shared between calls. With
            // firstAppearanceOnly false, every match is linked.
            var firstTime: Boolean = true

            override fun acceptMatch(s: CharSequence, start: Int, end: Int): Boolean {
                return if (firstAppearanceOnly) {
                    if (firstTime) {
                        firstTime = false
                        true
                    } else false
                } else true

            }

        }, Linkify.TransformFilter { _, _ ->
            url ?: "https://www.google.com/"
        }, toolbarTitle, html
    )
}

/**
 * Set callback when user press enter
 */
fun EditText.setOnEnterAction(onEnter: (content: String) -> Unit) {
    this.setOnEditorActionListener(object : TextView.OnEditorActionListener {
        // A hardware enter sends ACTION_DOWN and then ACTION_UP. Only the down event passes this
        // check, so onEnter runs once per press. A null event means the soft keyboard sent an
        // editor action, and that always triggers onEnter, whatever the actionId.
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean = when {
            // ignore key events other than key down
            event != null && event.action != KeyEvent.ACTION_DOWN -> {
                false
            }
            // if pressing enter, the done key or the next key, trigger the onEnter callback
            actionId == EditorInfo.IME_ACTION_DONE ||
            event == null || actionId == EditorInfo.IME_ACTION_NEXT ||
            event.keyCode == KeyEvent.KEYCODE_ENTER -> {
                onEnter(this@setOnEnterAction.text.toString())
                true
            }
            // if any other action, do nothing
            else -> false
        }
    })
}

/**
 * Set the focus to the given EditText when user press the enter key
 *
 * Also when user click the NEXT button
 */
fun EditText.setNextFocus(nextEditText: EditText, performClick: Boolean) {
    // A null event returns false, so the framework's default handling runs for soft-keyboard
    // actions. The key-down is consumed, and focus moves on the key-up that follows.
    this.setOnEditorActionListener { _, actionId, event ->
        return@setOnEditorActionListener when {
            // Return false if event is null
            event == null -> {
                false
            }
            // Return true if it is key-down event on this key
            event.action == KeyEvent.ACTION_DOWN -> {
                true
            }
            (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                    || actionId == EditorInfo.IME_ACTION_NEXT)
                    && event.action == KeyEvent.ACTION_UP -> {
                // Change focus to other EditText
                nextEditText.requestFocus()
                // performClick runs after focus has moved, so any click handler sees the new
                // focus.
                if (performClick) nextEditText.performClick()
                true
            }
            // If any other action, do nothing
            else -> false
        }
    }
}

/**
 * Show or hide the error of the given TextInputLayout
 *
 * @param errorMessage the error message to be show if [showError] is true
 */
fun TextInputLayout.toggleError(showError: Boolean, errorMessage: String) {
    if (showError) {
        isErrorEnabled = true
        error = errorMessage
    } else {
        isErrorEnabled = false
        // An empty string is set as well, so no old message is left on the layout.
        error = ""
    }
}

/**
 * Show or hide the error of the given TextInputLayout
 *
 * @param errorMessage the error message to be show if [showError] is true
 *
 * @return the top of this view relative to [rootView], or -1 if the error is hidden
 */
fun TextInputLayout.toggleError(showError: Boolean, errorMessage: String, rootView: ViewGroup): Int {
    return if (showError) {
        isErrorEnabled = true
        error = errorMessage
        getRelativeTopTo(rootView)
    } else {
        isErrorEnabled = false
        error = ""
        -1
    }
}

/**
 * Return the relative top of 'this' view of a rootView
 */
fun View.getRelativeTopTo(parentViewGroup: ViewGroup): Int {
    val r = Rect()
    this.getDrawingRect(r)
    // parentViewGroup must be an ancestor of this view, or the offset call throws
    // IllegalArgumentException.
    parentViewGroup.offsetDescendantRectToMyCoords(this, r)
    return r.top
}

/**
 * Do something after the View is measured
 *
 * @param onMeasured The block to execute after the view is measured
 *
 * You can use this to also measure the View width and height if it is not matching the constraint
 * You can also use this to set the max height for view
 */
inline fun <T : View> T.afterMeasured(crossinline onMeasured: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Global layout can fire before the view has a size. The listener stays registered
            // until both width and height are greater than zero. A view that never gets a size
            // never runs the block.
            if (measuredWidth > 0 && measuredHeight > 0) {
                // The listener is removed before the block runs, so a relayout caused by the block
                // does not run it again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                this@afterMeasured.onMeasured()
            }
        }
    })
}

/**
 * Set the translationZ value by using ViewCompat
 */
fun View.setTranslationZCompat(value: Float) {
    ViewCompat.setTranslationZ(this, value)
}

/**
 * Assign current onClickListener to Views
 */
fun View.OnClickListener.assignTo(vararg views: View) {
    views.forEach {
        it.setOnClickListener(this)
    }
}

/**
 * Assign current onTouchListener to Views
 */
fun View.OnTouchListener.assignTo(vararg views: View) {
    views.forEach {
        it.setOnTouchListener(this)
    }
}

/**
 * Remove underline for links in a TextView
 */
fun TextView.removeLinksUnderline() {
    // The text is copied, so the spans are changed on the copy and only take effect through
    // setText below.
    val spannable = SpannableString(text)

    val spans: Array<URLSpan> = spannable.getSpans(0, spannable.length, URLSpan::class.java)

    spans.forEach {
        val start = spannable.getSpanStart(it)
        val end = spannable.getSpanEnd(it)
        spannable.removeSpan(it)
        // The new span keeps the same url and covers the same range, so the link target stays the
        // same.
        val span = URLSpanNoUnderline(it.url)
        spannable.setSpan(span, start, end, 0)
    }

    setText(spannable)
}

/**
 * Set html formatted to a TextView
 */
fun TextView.setHtml(html: String?) {
    val htmlFormatted = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    text = htmlFormatted
}

/**
 * Whether this MotionEvent lies outside the bounds of the given view
 */
fun MotionEvent.isOutSideBound(view: View) = this.x < 0
        || this.x > view.width
        || this.y < 0 || this.y > view.height

/**
 * Return a List of View of the ViewGroup
 *
 * This function will only return the first "childCount" childs of this ViewGroup
 */
fun ViewGroup.childs(): List<View?> {
    var index = 0
    // This is a snapshot. Children added or removed later are not reflected in it.
    val childs = arrayListOf<View?>()
    while (index < this.childCount) {
        childs.add(this.getChildAt(index))
        index++
    }
    return childs
}
