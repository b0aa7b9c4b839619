/*
 * Profile update request holding the changed fields under updatefields.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.MiraApplication

class UpdateMemberProfileRequest {
    @SerializedName("updatefields")
    var updateProfileObject: UpdateMemberProfileObject? = null

    /**
     * The language is read from MiraApplication when the object is created.
     */
    @SerializedName("lang")
    var language: String = MiraApplication.currentLanguage
}
