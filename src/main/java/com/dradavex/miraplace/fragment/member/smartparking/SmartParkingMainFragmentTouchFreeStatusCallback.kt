/*
 * A singleton Boolean callback that, when invoked, calls isTouchFreeShow on the member info; it
 * skips the call if any link is null.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import com.dradavex.miraplace.api.ApiDataManager

internal object SmartParkingMainFragmentTouchFreeStatusCallback : (Boolean) -> Unit {

    override fun invoke(isShow: Boolean) {
        ApiDataManager.getMemberInfo()?.result?.data?.isTouchFreeShow()
    }

}
