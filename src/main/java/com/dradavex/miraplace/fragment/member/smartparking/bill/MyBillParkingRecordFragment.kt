package com.dradavex.miraplace.fragment.member.smartparking.bill

import android.graphics.Color

val QRCODE_WIDTH = 500

/**
 * Public top-level vars, so any code can reassign these colors.
 */
var white = Color.WHITE
var black = Color.BLACK
