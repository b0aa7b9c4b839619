/*
 * RecyclerView adapter that lists gift coupon redemption options as radio rows, each showing free
 * parking hours and the points required. Callers assign data, selectedId and click directly.
 * Assigning data or selectedId does not notify the RecyclerView, so rows redraw only when the
 * caller triggers a refresh. Each bind highlights the row whose position equals selectedId.
 */
package com.dradavex.miraplace.fragment.member

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.ApiResultClass.MiraGiftCouponListResultDataListItem
import com.dradavex.miraplace.extensions.getLanguageString

class RedemptionOptionsAdapter : RecyclerView.Adapter<RedemptionOptionsAdapter.ViewHolder>() {

    var data = listOf<MiraGiftCouponListResultDataListItem>()
    /**
     * Holds an adapter position, not an item id; null means no row is highlighted.
     */
    var selectedId: Int? = null
    /**
     * Receives the tapped item and the position it was bound at.
     */
    var click: ((MiraGiftCouponListResultDataListItem, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_redemption_options, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val context = holder.itemView.context

        val item = data[position]

        // Each rebind replaces the listener, so the position captured here is the one from the
        // latest bind.
        holder.itemView.setOnClickListener {
            click?.invoke(item, position)
        }

        holder.mTvRedeemHour.setText(
            context.getLanguageString("free_parking_hour", item.parkinghours?.toInt() ?: 0)
        )
        holder.mTvPointsRequired.setText(context.getLanguageString("points_required_hour_v2", item.getTotalPoint()))

        // Both branches set the colors and the radio icon, so a recycled view never keeps the
        // highlight of a row it showed before.
        if (position == selectedId) {
            val color = context.resources.getColor(R.color.accent)
            holder.mTvRedeemHour.setTextColor(color)
            holder.mTvPointsRequired.setTextColor(color)
            holder.mIvRadio.setImageResource(R.drawable.icon_radio_on)
        } else {
            val color = context.resources.getColor(R.color.primary)
            holder.mTvRedeemHour.setTextColor(color)
            holder.mTvPointsRequired.setTextColor(color)
            holder.mIvRadio.setImageResource(R.drawable.icon_radio_off)
        }

    }

    /**
     * Looks up the three child views once per holder, so binding does not search the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTvRedeemHour: TextView = itemView.findViewById(R.id.tv_redeem_hour)
        val mTvPointsRequired: TextView = itemView.findViewById(R.id.tv_points_required)
        val mIvRadio: ImageView = itemView.findViewById(R.id.iv_radio)
    }

}
