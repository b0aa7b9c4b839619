/*
 * Delivers only the first value or an error to the given lambdas, then disposes the subscription
 * so nothing further arrives. Completion is ignored.
 */
package com.dradavex.miraplace.libraries

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class SelfDisposeObserver<T>(var onNext:((T) -> Unit), var onError:((Throwable) -> Unit)) : Observer<T> {
    private var disposable: Disposable? = null
    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    override fun onNext(value: T & Any) {
        onNext.invoke(value)
        disposable?.dispose()
    }

    override fun onError(e: Throwable) {
        onError.invoke(e)
        disposable?.dispose()

    }

    override fun onComplete() {
    }

}
