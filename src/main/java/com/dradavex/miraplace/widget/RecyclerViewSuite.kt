/*
 * Stacks a full-size RecyclerView and a centred message in a FrameLayout. Callers set up the list
 * through setupLinearVertically or recyclerView directly, and show or hide the message with
 * setEmpty.
 */
package com.dradavex.miraplace.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavex.miraplace.extensions.getLanguageString

/**
 * A RecyclerView with an empty-list text in front of it, shown by setEmpty(true).
 */
class RecyclerViewSuite @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val recyclerView = RecyclerView(context)
    private val tvEmpty = TextView(context)

    init {
        // The list is added before the message, so the message draws on top of it when visible.
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        tvEmpty.gravity = Gravity.CENTER
        // The text is looked up once, at construction.
        tvEmpty.text = context.getLanguageString("no_record")
        tvEmpty.visibility = GONE
        addView(tvEmpty, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setupLinearVertically(context: Context, adapter: RecyclerView.Adapter<*>) {
        // Uses a vertical layout that is not reversed, so the first item is at the top.
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    fun setEmpty(isEmpty: Boolean) {
        // Only the message changes; the list stays visible underneath it either way.
        tvEmpty.visibility = if (isEmpty) VISIBLE else GONE
    }
}
