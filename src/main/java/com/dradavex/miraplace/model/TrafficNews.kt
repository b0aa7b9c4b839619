/*
 * Traffic news item whose date and content combine into one string.
 */
package com.dradavex.miraplace.model

data class TrafficNews(
    var date: String? = null,
    var content: String? = null
) {

    val concatedContent: String
        get() {

            val builder = StringBuilder()

            // Null parts are skipped; the date ends with a newline.
            date?.let {
                builder.append("$it\n")
            }

            content?.let {
                builder.append("$it")
            }

            return builder.toString()
        }
}
