/*
 * Generic Gson envelope holding a numeric result, a message and a typed content payload.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class BaseGravitasResponse<T>(
        @SerializedName("result")
        var result: Int? = 0,
        @SerializedName("message")
        var message: String? = "",
        @SerializedName("content")
        var content: T? = null){
    /**
     * Only a result of exactly 1 counts as success, so null or 0 are failures.
     */
    val isSuccess get() = result == 1
}
