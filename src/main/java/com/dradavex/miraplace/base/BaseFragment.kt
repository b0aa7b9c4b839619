/*
 * Base class for app screens. onCreateView inflates layoutResId, through a subclass-supplied
 * inflater if one is given, then calls connectViews, duringCreateView and setTextLang in that
 * order. It also subscribes to a local language-change broadcast that runs setTextLang again.
 * onDestroyView undoes this by clearing subscriptions and unregistering the receiver. isPaused is
 * set in onPause and cleared in onResume, and it decides whether a dialog request is shown at once
 * or held until the next onResume; the remaining helpers wrap the fragment manager's transactions
 * and back stack.
 */
package com.dradavex.miraplace.base

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.hideKeyboard
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseFragment : Fragment() {

    /**
     * Holds Rx subscriptions handed in through addToCompositeDisposable for the lifetime of the
     * current view.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so text is refreshed only
     * while a view exists.
     */
    private val onLanguageChangeBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setTextLang()
        }
    }

    // Dialogs requested while paused are queued and shown in onResume
    var isPaused = false
    /**
     * Each entry keeps the dialog with the tag later passed to show, and request order is kept
     * when replayed.
     */
    private val queuedDialogs = ArrayList<Pair<DialogFragment, String>>()
    private val queuedAlertDialogs = ArrayList<AlertDialog>()

    fun addToCompositeDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A null return from customInflater falls back to the inflater the framework passed in.
        val customInflater = customInflater(inflater, container, savedInstanceState)
        val rootView = customInflater?.inflate(layoutResId, container, false)
                ?: inflater.inflate(layoutResId, container, false)
        // Because of this order, duringCreateView and setTextLang run only after connectViews has
        // received the root view.
        connectViews(rootView)
        duringCreateView(rootView, savedInstanceState)
        setTextLang()
        // This action string must match the one used when the language-change broadcast is sent.
        val intentFilter = IntentFilter("broadcast_language_change")
        // context!! throws if the fragment is not attached at this point.
        MyLocalBroadcastManager.getInstance(context!!)
                .registerReceiver(onLanguageChangeBroadcastReceiver, intentFilter)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes every subscription but keeps the container usable for the next
        // onCreateView.
        compositeDisposable.clear()
        view?.let {
            it.hideKeyboard(context)
        }
        MyLocalBroadcastManager.getInstance(context!!)
                .unregisterReceiver(onLanguageChangeBroadcastReceiver)
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Queued dialogs are shown in request order; if fragmentManager is null here, the entry is
        // still removed by the clear below.
        queuedDialogs.forEach {
            fragmentManager?.let { fm -> it.first.show(fm, it.second) }
        }
        queuedDialogs.clear()
        queuedAlertDialogs.forEach {
            it.show()
        }
        queuedAlertDialogs.clear()
    }

    /**
     * While paused the dialog is queued with its tag; otherwise it is shown now, and nothing
     * happens when no fragment manager is available.
     */
    fun showDialogOnlyWhenResumed(dialogFragment: DialogFragment, tag: String) {
        if (isPaused) queuedDialogs.add(Pair(dialogFragment, tag))
        else fragmentManager?.let { fm -> dialogFragment.show(fm, tag) }
    }

    /**
     * A null dialog is ignored; otherwise the same queue-or-show rule as the DialogFragment
     * overload applies.
     */
    fun showDialogOnlyWhenResumed(alertDialog: AlertDialog?) {
        if (alertDialog == null) return
        if (isPaused) queuedAlertDialogs.add(alertDialog)
        else alertDialog.show()
    }

    protected open fun onBackPressed(): Boolean = false

    protected abstract val layoutResId: Int

    protected open fun customInflater(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LayoutInflater? = null

    protected abstract fun connectViews(rootView: View)

    protected abstract fun duringCreateView(rootView: View, savedInstanceState: Bundle?)

    protected abstract fun setTextLang()

    /**
     * Replaces whatever is in R.id.fragment_container; with animate, the four animations cover
     * enter, exit, pop-enter and pop-exit, and the back-stack entry is unnamed.
     * commitAllowingStateLoss lets the commit go through even after state is saved, though that
     * change may then be missing on restore.
     */
    open fun pushFragment(fragment: Fragment, animate: Boolean = false, addToBackStack: Boolean = true, tag: String? = null) {
        val transaction = fragmentManager?.beginTransaction()
        if (animate) {
            transaction?.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right)
        }
        transaction?.replace(R.id.fragment_container, fragment, tag)
        if (addToBackStack)
            transaction?.addToBackStack(null)
        transaction?.commitAllowingStateLoss()
    }

    /**
     * Pops a single entry, and only when the back stack holds more than remaining entries; e.g. 3
     * entries with remaining 1 pops once, leaving 2.
     */
    open fun popAllFragments(remaining: Int) {
        val manager = fragmentManager
        manager?.let {
            if (it.backStackEntryCount > remaining) {
                manager.popBackStack()
            }
        }
    }

    open fun popThisFragment() {
        fragmentManager?.popBackStack()
    }
}
