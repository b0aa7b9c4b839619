/*
 * The category starts empty, and lang is the app language when the object is constructed.
 */
package com.dradavex.miraplace.model

import com.dradavex.miraplace.MiraApplication

class GetGiftCouponListRequest {
    var category : String? = ""
    var lang : String? = MiraApplication.currentLanguage
}
