package com.dradavex.miraplace.libraries

import com.dradavex.miraplace.base.BaseActivity
import com.dradavex.miraplace.base.BaseFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * This abstract class implements Observer<T> interface,
 * taking BaseActivity or BaseFragment as constructor and adding RxDisposables.
 * Dismisses the progress dialog on completion or error
 */
abstract class DisposableObserver<T> : Observer<T> {
    protected var fragment: BaseFragment? = null
    protected var activity: BaseActivity? = null

    /**
     * Exactly one of fragment or activity is set, depending on the constructor used.
     */
    constructor(fragment: BaseFragment) {
        this.fragment = fragment
    }

    constructor(activity: BaseActivity) {
        this.activity = activity
    }

    override fun onSubscribe(d: Disposable) {
        // Adds the subscription to the owner's composite disposable.
        fragment?.addToCompositeDisposable(d)
        activity?.addToCompositeDisposable(d)
    }

    override fun onError(e: Throwable) {
        // Uses the activity if given, else the fragment's host activity.
        ProgressDialogSingleton.dismiss(activity ?: fragment?.activity)
    }

    override fun onComplete() {
        ProgressDialogSingleton.dismiss(activity ?: fragment?.activity)
    }
}
