package com.dradavex.miraplace.api

import com.dradavex.miraplace.model.BaseCRSResponse

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import retrofit2.Call

class CRSObservableRequestOnSubscribe(private val call: Call<BaseCRSResponse<Any>>, private val command: String) : ObservableOnSubscribe<BaseCRSResponse<Any>> {
    override fun subscribe(emitter: ObservableEmitter<BaseCRSResponse<Any>>) {
        // A Retrofit Call runs only once, so each subscription enqueues a clone and a resubscribe
        // sends a fresh request. Disposing cancels it.
        val request = call.clone()
        emitter.setCancellable { request.cancel() }
        request.enqueue(CRSObservableRequestCallback(emitter, command))
    }
}
