/*
 * Offers tag-and-content log calls with static access from Java. Every body is empty, but callers
 * still build the argument strings.
 */
package com.dradavex.miraplace.extensions

import kotlin.jvm.JvmStatic

// Logging is disabled: all calls are no-ops.
object DLog {
    @JvmStatic
    fun d(tag: String, content: String) {
    }

    @JvmStatic
    fun i(tag: String, content: String) {
    }

    @JvmStatic
    fun e(tag: String, content: String) {
    }

    @JvmStatic
    fun w(tag: String, content: String) {
    }

    @JvmStatic
    fun v(tag: String, content: String) {
    }
}
