/*
 * Lets a subscription add itself to a CompositeDisposable for group disposal.
 */
package com.dradavex.miraplace.extensions

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.disposedBy(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}
