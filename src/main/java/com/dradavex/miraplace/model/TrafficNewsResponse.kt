/*
 * Gson wrapper for the trafficNews list that joins each item's combined text into one block.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class TrafficNewsResponse(
    @SerializedName("trafficNews")
    var list: List<TrafficNews>? = emptyList()
) {

    val contents: String?
        get() {
            var contentStr: String? = null

            list?.let {
                if (it.isNotEmpty()) {
                    // Items are joined with a blank line between them; a null or empty list, or no
                    // non-null items, gives null.
                    contentStr = it.mapNotNull {
                        it?.concatedContent
                    }.let {
                        if (it.isNotEmpty()) {
                            it.joinToString(separator = "\n\n")
                        } else {
                            null
                        }
                    }
                }
            }

            return contentStr
        }
}
