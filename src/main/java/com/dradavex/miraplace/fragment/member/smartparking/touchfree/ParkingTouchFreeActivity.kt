/*
 * Hosts the touch-free parking screen in a fragment container with its own layout and opens
 * ParkingTouchFreeFragment as the base fragment. The left toolbar button calls onBackPressed, and
 * the right button does nothing.
 */
package com.dradavex.miraplace.fragment.member.smartparking.touchfree

import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.FragmentContainerActivity
import com.dradavex.miraplace.extensions.getLanguageString

class ParkingTouchFreeActivity : FragmentContainerActivity() {

    override val contentRes: Int = R.layout.activity_parking_touch_free

    override val toolbarHasLogo: Boolean = false

    override fun leftButtonClick() {
        onBackPressed()
    }

    override fun rightButtonClick() {

    }

    override fun setTextLang() {

    }

    override fun toolbarTitle(): String? = getLanguageString("touch_free_title")

    override fun createBaseFragment() {
        startFragment(ParkingTouchFreeFragment(), false, false)
    }

    override fun backgroundDrawable(): Int = R.drawable.bg_1

}
