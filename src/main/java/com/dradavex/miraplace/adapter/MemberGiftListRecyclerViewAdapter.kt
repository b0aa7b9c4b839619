/*
 * Shows a flat list of gift coupons in a RecyclerView, three to a row. getItemCount turns the item
 * count into a row count. onBindViewHolder maps row position p to list indices 3p, 3p+1 and 3p+2,
 * fills the cells that have an item and hides the others. ViewHolder keeps the three copies of
 * each view in parallel lists indexed 0 to 2, so binding can loop by cell index. Available gifts
 * get the shared click listener with the item stored as the cell's tag; unavailable ones lose the
 * listener and show a status text instead.
 */
package com.dradavex.miraplace.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dradavex.miraplace.Language
import com.dradavex.miraplace.R
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.api.ApiResultClass.MiraGiftCouponListResultDataListItem

import java.lang.ref.WeakReference
import kotlin.math.ceil

/**
 * Adapter for "Member Gift List"
 * */
class MemberGiftListRecyclerViewAdapter(c: Context, data: ArrayList<MiraGiftCouponListResultDataListItem>?, listener: View.OnClickListener) : RecyclerView.Adapter<MemberGiftListRecyclerViewAdapter.ViewHolder>() {
    /**
     * Held weakly, but binding dereferences it with !! for Glide, so binding after the context is
     * collected throws.
     */
    internal var mContext: WeakReference<Context>
    internal var mData: ArrayList<MiraGiftCouponListResultDataListItem>?
    internal var listener: View.OnClickListener
    /**
     * Null becomes an empty list, which keeps the !! reads in binding and counting from failing.
     * The adapter is not notified here.
     */
    fun setData(data: ArrayList<MiraGiftCouponListResultDataListItem>?) {
        mData = data ?: ArrayList()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(mContext.get()).inflate(R.layout.item_membercard_gift_list_item_2, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holds only the cells that have an item. Slots fill from 0 upward, so a loop index into
        // this list is also the cell slot.
        val data = ArrayList<MiraGiftCouponListResultDataListItem>()
        // each row shows up to 3 gifts
        if (position * 3 < mData!!.size) {
            val item0 = mData!![position * 3]
            data.add(item0)
        } else {
            // Cells past the end of the list are hidden on every bind, because a recycled holder
            // may still show an earlier row. With 7 items, row 2 gets only index 6, so cells 1 and
            // 2 are hidden.
            holder.layout[0].visibility = View.GONE
        }

        if (position * 3 + 1 < mData!!.size) {
            val item1 = mData!![position * 3 + 1]
            data.add(item1)
        } else {
            holder.layout[1].visibility = View.GONE
        }

        if (position * 3 + 2 < mData!!.size) {
            val item2 = mData!![position * 3 + 2]
            data.add(item2)
        } else {
            holder.layout[2].visibility = View.GONE
        }
        data.withIndex().forEach { (index, element) ->
            holder.layout[index].visibility = View.VISIBLE
            holder.tvGiftName[index].text = element.name
            Glide.with(mContext.get()!!).load(element.thumburl).into(holder.ivImage[index])
            // Hidden first and shown again below only for unavailable items, so a recycled cell
            // does not keep an old status.
            holder.tvStatus[index].visibility = View.GONE
            holder.tvNormalTag[index].text = element.normalLabel
            holder.tvVIPTag[index].text = element.vipLabel
            holder.tvNormalTag[index].visibility = if (element.normalLabel != null && element.normalLabel.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The VIP tag needs both a non-empty label and a VIP item. A label on a non-VIP item
            // stays hidden.
            holder.llVIPTag[index].visibility = if ((element.vipLabel != null && element.isVIP) && element.vipLabel.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The combined character count of both tags is one of two tests that choose the tag
            // layout.
            val textLength = holder.tvNormalTag[index].text.length + holder.tvVIPTag[index].text.length
            if (holder.llVIPTag[index].visibility == View.VISIBLE) {
                // Widths are 0 before the first layout pass, so the maxWidth > 0 guard leaves only
                // the length test. For example, tags of 15 and 12 characters give 27 > 25, which
                // stacks them vertically.
                val maxWidth = holder.llTags[index].width - 10
                if (textLength > 25 || (maxWidth > 0 && holder.llVIPTag[index].width + holder.tvNormalTag[index].width > maxWidth)) {
                    holder.llTags[index].orientation = LinearLayout.VERTICAL
                } else {
                    holder.llTags[index].orientation = LinearLayout.HORIZONTAL
                }
            }
            // A gift is unavailable if it has expired, if its stock string is "0", or if it is not
            // eligible while member info exists and is active. The text follows that same
            // precedence: expired, then out of stock, then not available.
            val status = if (element.expired || "0".equals(element.currentStock, ignoreCase = true) || (!element.isEligible && ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive)) {
                // Cleared so that a recycled cell that was clickable for an earlier item stops
                // responding.
                holder.layout[index].setOnClickListener(null)
                if (element.expired) {
                    Language.getString("expired", mContext.get())
                } else {
                    if ("0".equals(element.currentStock, ignoreCase = true)) {
                        Language.getString("out_of_stock", mContext.get())
                    } else {
                        Language.getString("not_available", mContext.get())
                    }
                }
            } else {
                // The shared listener finds the clicked gift through this tag.
                holder.layout[index].tag = element
                holder.layout[index].setOnClickListener(listener)
                null
            }
            if (status != null) {
                holder.tvStatus[index].text = status
                holder.tvStatus[index].visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        // The row count is the item count divided by 3 and rounded up, so 7 items give 3 rows. A
        // null or empty list gives 0.
        return if (mData != null && mData!!.size > 0) {
            ceil(mData!!.size.toDouble() / 3).toInt()
        } else {
            0
        }
    }

    /**
     * Each view id ends in 0, 1 or 2, and the order of the adds in init puts that view at the same
     * list index.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvGiftName: ArrayList<TextView> = ArrayList()
        internal var tvStatus: ArrayList<TextView> = ArrayList()
        internal var ivImage: ArrayList<ImageView> = ArrayList()
        internal var tvNormalTag: ArrayList<TextView> = ArrayList()
        internal var tvVIPTag: ArrayList<TextView> = ArrayList()
        internal var llVIPTag: ArrayList<LinearLayout> = ArrayList()
        internal var llTags: ArrayList<LinearLayout> = ArrayList()
        internal var layout: ArrayList<ConstraintLayout> = ArrayList()

        init {
            tvGiftName.add(itemView.findViewById(R.id.tv_item_gift_name_0))
            tvGiftName.add(itemView.findViewById(R.id.tv_item_gift_name_1))
            tvGiftName.add(itemView.findViewById(R.id.tv_item_gift_name_2))
            tvStatus.add(itemView.findViewById(R.id.tv_gift_status_0))
            tvStatus.add(itemView.findViewById(R.id.tv_gift_status_1))
            tvStatus.add(itemView.findViewById(R.id.tv_gift_status_2))
            tvNormalTag.add(itemView.findViewById(R.id.tv_normalTag_0))
            tvNormalTag.add(itemView.findViewById(R.id.tv_normalTag_1))
            tvNormalTag.add(itemView.findViewById(R.id.tv_normalTag_2))
            tvVIPTag.add(itemView.findViewById(R.id.tv_vipTag_0))
            tvVIPTag.add(itemView.findViewById(R.id.tv_vipTag_1))
            tvVIPTag.add(itemView.findViewById(R.id.tv_vipTag_2))
            llVIPTag.add(itemView.findViewById(R.id.ll_vipTag_0))
            llVIPTag.add(itemView.findViewById(R.id.ll_vipTag_1))
            llVIPTag.add(itemView.findViewById(R.id.ll_vipTag_2))
            ivImage.add(itemView.findViewById(R.id.iv_item_image_0))
            ivImage.add(itemView.findViewById(R.id.iv_item_image_1))
            ivImage.add(itemView.findViewById(R.id.iv_item_image_2))
            llTags.add(itemView.findViewById(R.id.ll_tags_0))
            llTags.add(itemView.findViewById(R.id.ll_tags_1))
            llTags.add(itemView.findViewById(R.id.ll_tags_2))
            layout.add(itemView.findViewById(R.id.member_gift_item_0))
            layout.add(itemView.findViewById(R.id.member_gift_item_1))
            layout.add(itemView.findViewById(R.id.member_gift_item_2))
        }
    }

    init {
        mContext = WeakReference(c)
        mData = data ?: ArrayList()
        this.listener = listener
    }
}
