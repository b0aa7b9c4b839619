/*
 * Shows car models as name rows with a tick and keeps the chosen model in selectedCarModel, which
 * callers can preset or read back. Binding stores each model in its row's tag. A click reads that
 * tag to update the selection, redraws every row so only the chosen model is highlighted, and then
 * passes the clicked view to onItemClickListener.
 */
package com.dradavex.miraplace.fragment.member.smartparking.carvault

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dradavex.miraplace.R
import com.dradavex.miraplace.adapter.BaseRecyclerViewAdapter
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.extensions.inflate
import com.dradavex.miraplace.extensions.setInvisible
import com.dradavex.miraplace.model.CarModel

class CarModelAdapter(context: Context, itemList: List<CarModel>, var selectedCarModel: CarModel? = null): BaseRecyclerViewAdapter<CarModel>(context, itemList) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = ViewHolder(context.inflate(R.layout.item_name_and_tick, parent, false))

    override fun getItemCount() = itemList.size

    inner class ViewHolder(itemView: View): BaseViewHolder(itemView, false) {
        private val tvName = itemView.findViewById<TextView>(R.id.tv_name_and_tick_name)
        private val ivTick = itemView.findViewById<ImageView>(R.id.iv_name_and_tick_tick)

        init {
            itemView.setOnClickListener {
                // A tag that is not a CarModel sets the selection to null.
                it.tag.let { selectedCarModel = it as? CarModel }
                // A full redraw is needed because the previously ticked row must be reset, not
                // just the clicked one.
                notifyDataSetChanged()
                onItemClickListener?.onClick(it)
            }
        }

        override fun bindViewHolder(position: Int) {
            val item = itemList[getRealItemPosition(position)]
            // The click listener reads this tag, so it must be set on every bind as rows are
            // recycled.
            itemView.tag = item
            tvName.text = item.carModel

            // Matching uses the carModel text, not an id, so every row whose name equals the
            // selected model's name is shown as selected.
            if(item.carModel == selectedCarModel?.carModel) {
                tvName.setTextColor(context.getColorCompat(R.color.accent))
                ivTick.setInvisible(false)
            } else {
                tvName.setTextColor(context.getColorCompat(R.color.mira_black))
                ivTick.setInvisible(true)
            }
        }
    }
}
