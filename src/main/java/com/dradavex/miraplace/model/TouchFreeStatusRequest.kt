/*
 * The member number and status start null, and lang is the app language when the object is
 * constructed.
 */
package com.dradavex.miraplace.model

import com.dradavex.miraplace.MiraApplication

class TouchFreeStatusRequest {
    var memberNo: String? = null
    var status: String? = null
    var lang: String? = MiraApplication.currentLanguage
}
