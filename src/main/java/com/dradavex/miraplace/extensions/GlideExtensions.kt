/*
 * Attaches a Glide listener that runs a callback only when the resource is ready.
 */
package com.dradavex.miraplace.extensions

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

fun <T>RequestBuilder<T>.onLoadFinished(action: () -> Unit): RequestBuilder<T> = listener(object : RequestListener<T> {
    // Returning false lets Glide carry on with its normal failure handling; action is not run.
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean  = false
    override fun onResourceReady(resource: T & Any, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        action()
        // Returning true tells Glide the event is handled, so it does not set the resource on the
        // target itself.
        return true
    }
})
