/*
 * Gson request body that sends an octopus_id along with a lang field.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.MiraApplication

class OctopusNumberRequest(){
    @SerializedName("octopus_id")
    var octopusNumber: String? = null

    /**
     * Read from MiraApplication when each instance is created.
     */
    @SerializedName("lang")
    var language: String = MiraApplication.currentLanguage
}
