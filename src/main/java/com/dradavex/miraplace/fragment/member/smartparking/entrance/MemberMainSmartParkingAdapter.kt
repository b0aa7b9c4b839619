/*
 * Picks which smart parking banner the pager shows from two flags. With no reservation there is
 * one page, the default banner. A reservation adds a second default page, and page 0 becomes the
 * in-lot or out-of-lot banner depending on isInLot.
 */
package com.dradavex.miraplace.fragment.member.smartparking.entrance

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dradavex.miraplace.base.BaseFragmentPagerAdapter

class MemberMainSmartParkingAdapter(context: Context, fm: FragmentManager, var isReserved: Boolean = false, var isInLot: Boolean = false) : BaseFragmentPagerAdapter(context, fm) {
    override fun getItem(position: Int): Fragment = when (position) {
        // Example: isReserved true and isInLot false gives the out-of-lot banner at page 0 and the
        // default banner at page 1.
        0 -> when (isReserved) {
            true -> when (isInLot) {
                true -> MemberMainSmartParkingInLotFragment()
                else -> MemberMainSmartParkingOutLotFragment()
            }
            else -> MemberMainSmartParkingDefaultFragment()
        }
        1 -> MemberMainSmartParkingDefaultFragment()
        else -> throw IllegalArgumentException("Unexpected position for MemberMainSmartParkingAdapter: " +position)
    }

    override fun getInitialCount(): Int = 1
    /**
     * Page 1 exists only while isReserved is true, so the position 1 branch of getItem is reached
     * only then.
     */
    override fun getCount(): Int = if (isReserved) 2 else 1
    override fun getItemPosition(obj: Any): Int = 0
}
