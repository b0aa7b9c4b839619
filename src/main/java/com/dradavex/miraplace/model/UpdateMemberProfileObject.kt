/*
 * Profile fields that start null; Gson writes workInTST under the key work_in_TST and every other
 * field under its own name.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

/** The updatefields of LBMS UpdateMemberProfile. */
class UpdateMemberProfileObject {
    var mobile: String? = null
    var country: String? = null
    var email: String? = null
    @SerializedName("work_in_TST") var workInTST: String? = null
    var driver: String? = null
}
