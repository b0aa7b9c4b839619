/*
 * Pager adapter that shows one tutorial image per page. inflateView inflates the item layout, and
 * bindView has Glide load that item's tutorialImage into the page's image view.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BasePagerAdapter
import com.dradavex.miraplace.extensions.inflate
import com.dradavex.miraplace.model.SmartParkingTutorial

class SmartParkingTutorialPagerAdapter(context: Context, itemList: List<SmartParkingTutorial>) :
    BasePagerAdapter<SmartParkingTutorial>(context, itemList) {

    private var initialCount = 0

    override fun getInitialCount(): Int = initialCount

    override fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View =
        context.inflate(R.layout.item_smart_parking_tutorial, container, false)

    override fun bindView(convertView: View, listPosition: Int, viewType: Int) {
        // getOrNull means a position outside the list passes a null model to Glide instead of
        // throwing.
        Glide.with(convertView).load(itemList?.getOrNull(listPosition)?.tutorialImage)
            .into(convertView.findViewById<View>(R.id.iv_smart_parking_tutorial) as ImageView)

    }
}
