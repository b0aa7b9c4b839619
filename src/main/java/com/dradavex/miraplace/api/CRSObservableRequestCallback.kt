/*
 * Connects a Retrofit callback to an RxJava emitter. A response with a body is stamped with the
 * command name and the raw HTTP request, then emitted once and the stream completes. A missing
 * body or a transport failure ends the stream with an error instead.
 */
package com.dradavex.miraplace.api

import com.dradavex.miraplace.model.BaseCRSResponse

import io.reactivex.ObservableEmitter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CRSObservableRequestCallback(private val emitter: ObservableEmitter<BaseCRSResponse<Any>>, private val command: String) : Callback<BaseCRSResponse<Any>> {

    // An error after the subscriber has disposed is dropped, not passed on as undeliverable.
    override fun onFailure(call: Call<BaseCRSResponse<Any>>, t: Throwable) {
        emitter.tryOnError(t)
    }

    override fun onResponse(call: Call<BaseCRSResponse<Any>>, response: Response<BaseCRSResponse<Any>>) {
        // Retrofit gives a null body for unsuccessful responses, and those become an APIException.
        if (response.body() == null) {
            emitter.tryOnError(APIManager.APIException())
        } else {
            // Tags the body so subscribers can tell which command and request produced it.
            response.body()!!.command = command
            response.body()!!.request = response.raw().request
            emitter.onNext(response.body()!!)
            emitter.onComplete()
        }
    }
}
