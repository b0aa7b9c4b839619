/*
 * Fragment pager adapter that creates a new MyBillParkingRecordFragment from the record at each
 * position. getCount is the list size, so an empty list gives no pages.
 */
package com.dradavex.miraplace.fragment.member.smartparking.bill

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.dradavex.miraplace.base.BaseFragmentPagerAdapter
import com.dradavex.miraplace.model.PGSParkingRecord

class MyBillPagerAdapter(
    context: Context,
    fm: FragmentManager,
    private val parkingRecords: List<PGSParkingRecord>
) : BaseFragmentPagerAdapter(context, fm) {

    private var initialCount = 0

    override fun getInitialCount(): Int = initialCount

    override fun getItem(position: Int): Fragment {
        return MyBillParkingRecordFragment.newInstance(parkingRecords[position])
    }

    override fun getCount(): Int {
        return parkingRecords.size
    }
}
