/*
 * Base for RecyclerView adapters whose rows bind through each holder's bindViewHolder. When a
 * RecyclerViewSuite is supplied, it also reports emptiness to the suite whenever itemList is
 * replaced.
 */
package com.dradavex.miraplace.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dradavex.miraplace.widget.RecyclerViewSuite

abstract class BaseRecyclerViewAdapter<T>(protected var context: Context,
                                          itemList: List<T>,
                                          var recyclerViewSuite: RecyclerViewSuite? = null)
    : RecyclerView.Adapter<BaseRecyclerViewAdapter<T>.BaseViewHolder>() {

    var onItemClickListener: View.OnClickListener? = null
    /**
     * Only later assignments run this setter, not the constructor value. Each assignment refreshes
     * all rows and sets the empty state from getRealItemCount.
     */
    open var itemList: List<T> = itemList
        set(value) {
            field = value
            notifyDataSetChanged()
            if (null != recyclerViewSuite) {
                recyclerViewSuite!!.setEmpty(getRealItemCount() == 0)
            }
        }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindViewHolder(position)
    }

    open fun getRealItemCount(): Int {
        return itemList.size
    }

    open fun getRealItemPosition(position: Int): Int {
        return position
    }

    abstract inner class BaseViewHolder(itemView: View, assignOnItemClick: Boolean = true) : RecyclerView.ViewHolder(itemView) {

        init {
            if (assignOnItemClick) {
                // The listener is read at holder creation, so setting it later misses existing
                // holders.
                itemView.setOnClickListener(onItemClickListener)
            }
        }

        abstract fun bindViewHolder(position: Int)
    }

}
