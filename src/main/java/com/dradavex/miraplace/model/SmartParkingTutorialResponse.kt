/*
 * Maps the JSON "tutorial" array to entries, defaulting to an empty list.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class SmartParkingTutorialResponse(
    @SerializedName("tutorial")
    var tutorialImages: List<SmartParkingTutorial>? = listOf()
)
