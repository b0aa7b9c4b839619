/*
 * Generic request envelope holding a key, a command name and typed params.
 */
package com.dradavex.miraplace.model

class BaseLBMSRequest<T> {
    var key: String? = null
    var params:T? = null
    var command = ""
}
