/*
 * Shows shops in a RecyclerView, one row per list item, labelled with the shop's name in the app's
 * current language. The list sits in mData and is swapped through setData. Rows are inflated from
 * a context held only weakly. Every row's container stores its adapter position as its tag and
 * shares one click listener, so that listener can use the tag to tell which shop was tapped.
 */
package com.dradavex.miraplace.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.ApiResultClass

import java.lang.ref.WeakReference

class SelectShopListRecyclerViewAdapter(c: Context, data: ArrayList<ApiResultClass.MiraShopListResultDataListItem>?, listener: View.OnClickListener) :
    RecyclerView.Adapter<SelectShopListRecyclerViewAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set once in init from the inflated row, so binding skips repeated view lookups.
         */
        internal var tvShopName: TextView
        internal var layout: RelativeLayout

        init {
            tvShopName = itemView.findViewById(R.id.tv_item_shop_name) as TextView
            layout = itemView.findViewById(R.id.rl_item_container) as RelativeLayout
        }

    }

    internal var mData: ArrayList<ApiResultClass.MiraShopListResultDataListItem>?
    internal var mContext: WeakReference<Context>
    internal var listener: View.OnClickListener

    init {
        // A null list becomes an empty one, so getItemCount gives 0 for it.
        this.mData = data ?: arrayListOf()
        this.mContext = WeakReference(c)
        this.listener = listener
    }

    fun setData(data: ArrayList<ApiResultClass.MiraShopListResultDataListItem>?) {
        // Same null-to-empty rule as the constructor.
        this.mData = data ?: arrayListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(mContext.get()).inflate(R.layout.item_select_shop_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item = mData!![position]

        holder.run {
            // The label comes from the item for the language read at bind time.
            tvShopName.text = item.name(MiraApplication.currentLanguage)
        }

        // The tag holds the bound position, for example 2 for the third shop.
        holder.layout.tag = position
        holder.layout.setOnClickListener(listener)
    }

    override fun getItemCount(): Int = if (mData != null) mData!!.size else 0
}
