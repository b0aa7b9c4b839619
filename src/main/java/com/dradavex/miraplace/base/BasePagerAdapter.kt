/*
 * Generic view pager adapter that builds each page from an item list. instantiateItem reuses a
 * cached view for the page's view type when one exists, otherwise asks the subclass to inflate
 * one, then has the subclass bind it before adding it to the container. Assigning itemList drops
 * the view cache and notifies the pager so pages are rebuilt against the new list.
 */
package com.dradavex.miraplace.base

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.dradavex.miraplace.extensions.logDebug

abstract class BasePagerAdapter<T>(protected var context: Context, itemList: List<T>?) : PagerAdapter() {

    protected var viewCache = SparseArray<View>()
    private var dataSetChangeLock = false

    /**
     * Same value as getCount: 0 when itemList is null.
     */
    val listCount: Int
        get() = itemList?.size ?: 0

    /**
     * The setter runs on every assignment, even of the same list, and swaps in an empty cache
     * before notifying, so rebuilt pages get views bound afresh.
     */
    var itemList : List<T>? = itemList
        set(value) {
            field = value
            viewCache = SparseArray()
            notifyDataSetChanged()
        }

    abstract fun getInitialCount(): Int

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Always 0, so every page uses the same cache slot in instantiateItem.
     */
    protected fun getItemViewType(listPosition: Int): Int {
        return 0
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes notifyDataSetChanged recreate every page
        return POSITION_NONE
    }

    //copy of array adapter get view
    protected abstract fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View

    //copy of array adapter bind view
    protected abstract fun bindView(convertView: View, listPosition: Int, viewType: Int)

    override fun getCount(): Int = itemList?.size ?: 0

    /**
     * dataSetChangeLock is true only while super.notifyDataSetChanged runs.
     */
    override fun notifyDataSetChanged() {
        dataSetChangeLock = true
        super.notifyDataSetChanged()
        dataSetChangeLock = false
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewType = getItemViewType(position)
        // A cached view is removed from the cache when reused, so one cached view is never handed
        // to two pages.
        val convertView = if (viewCache.get(viewType, null) == null) {
            inflateView(viewType, container, position)
        } else {
            val view = viewCache.get(viewType)
            viewCache.remove(viewType)
            view
        }
        bindView(convertView, position, viewType)
        container.addView(convertView)
        return convertView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        viewCache.remove(position)
    }

    /**
     * Returns null for a null list or out-of-range index; e.g. with size 3, indices 0 to 2 return
     * items, while 3 or -1 give null.
     */
    fun getItem(listPosition: Int): T? {
        val list = itemList!=null
        return if (list && listPosition >= 0 && listPosition < itemList!!.size)
            itemList!![listPosition]
        else
            null
    }

    fun getInstantiatedView(position: Int): View? {
        try {
            // SparseArray.get returns null for a key that was never stored.
            return viewCache.get(position)
        } catch (e: Exception) {
            e.logDebug()
        }
        return null
    }

    /**
     * Empties the cache without notifying the pager, so current pages stay as they are.
     */
    fun removeCachedViews() {
        viewCache.clear()
    }

}
