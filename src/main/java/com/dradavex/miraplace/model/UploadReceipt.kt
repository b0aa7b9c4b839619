/*
 * Holds a Gson-parsed upload reply with status codes and one message per language; name picks a
 * message by language code.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class UploadReceipt(
    @SerializedName("accepted")
    var accepted: Int? = null,
    @SerializedName("returnCode")
    var returnCode: Int? = null,
    @SerializedName("msg_en")
    var msgEn: String? = null,
    @SerializedName("msg_tc")
    var msgTc: String? = null,
    @SerializedName("msg_sc")
    var msgSc: String? = null
) {
    fun name(lang: String): String? {
        // Matching ignores case, so "EN" gives msgEn; any other code, such as "zh", returns msgTc,
        // which may be null.
        return when {
            lang.equals("en", true) -> {
                msgEn
            }
            lang.equals("sc", true) -> {
                msgSc
            }
            else -> {
                msgTc
            }
        }
    }
}
