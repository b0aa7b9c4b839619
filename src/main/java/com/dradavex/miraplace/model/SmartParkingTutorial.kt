/*
 * One tutorial entry; JSON key "image" fills tutorialImage, default null.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class SmartParkingTutorial(
    @SerializedName("image")
    var tutorialImage: String? = null
)
