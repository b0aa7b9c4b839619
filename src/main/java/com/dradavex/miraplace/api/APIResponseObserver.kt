/*
 * An RxJava observer for API calls, hosted by either a fragment or an activity that is handed to
 * the base class. It shows a bound progress view on subscribe, passes each emitted value to the
 * caller's onNext lambda, and hides the view on completion or error. On error it also runs an
 * optional error callback and picks a dialog by exception type. Every helper reads the fragment
 * first and falls back to the activity for context and dialog display.
 */
package com.dradavex.miraplace.api

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.base.BaseActivity
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.BaseFragment
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.logDebug
import com.dradavex.miraplace.extensions.toAlertDialog
import com.dradavex.miraplace.fragment.member.smartparking.SmartParkingMainFragment
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingReservationActivity
import com.dradavex.miraplace.libraries.DisposableObserver

import io.reactivex.disposables.Disposable

/**
 * API response upon Success and Error.
 */
open class APIResponseObserver<T> : DisposableObserver<T> {
    /**
     * Optional view whose visibility tracks the request: made visible in onSubscribe and hidden in
     * onError or onComplete, but not in onNext.
     */
    private var bindProgressBar: View? = null
    private val onNextCallback: (T) -> Unit
    /**
     * Gates only the generic error dialogs; the force-update and CRS token dialogs in onError
     * appear whatever its value.
     */
    var showErrorDialog: Boolean
    private var onErrorCallback: ((Throwable) -> Unit)? = null

    constructor(fragment: BaseFragment, showErrorDialog: Boolean = true, onNext: (T) -> Unit) : super(fragment) {
        this.onNextCallback = onNext
        this.showErrorDialog = showErrorDialog
    }

    constructor(activity: BaseActivity, showErrorDialog: Boolean = true, onNext: (T) -> Unit) : super(activity) {
        this.onNextCallback = onNext
        this.showErrorDialog = showErrorDialog
    }

    constructor(fragment: BaseFragment, progressBar: View? = null, showErrorDialog: Boolean = true, onNext: (T) -> Unit) : super(fragment) {
        this.bindProgressBar = progressBar
        this.onNextCallback = onNext
        this.showErrorDialog = showErrorDialog
    }

    /**
     * The only constructor that takes an onError callback, so a caller that needs one must use a
     * fragment host.
     */
    constructor(fragment: BaseFragment, progressBar: View? = null, showErrorDialog: Boolean = true, onError: (Throwable) -> Unit, onNext: (T) -> Unit) : super(fragment) {
        this.bindProgressBar = progressBar
        this.onErrorCallback = onError
        this.onNextCallback = onNext
        this.showErrorDialog = showErrorDialog
    }

    constructor(activity: BaseActivity, progressBar: View? = null, showErrorDialog: Boolean = true, onNext: (T) -> Unit) : super(activity) {
        this.bindProgressBar = progressBar
        this.onNextCallback = onNext
        this.showErrorDialog = showErrorDialog
    }

    override fun onSubscribe(d: Disposable) {
        super.onSubscribe(d)

        try {
            bindProgressBar?.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.logDebug()
        }
    }

    /**
     * Dismisses the shared progress dialog of the host's activity before handing the value on; the
     * bound progress view stays visible until onComplete or onError.
     */
    override fun onNext(t: T & Any) {
        ProgressDialogSingleton.dismiss(activity ?: fragment?.activity)
        onNextCallback(t)
    }

    /**
     * Runs in a fixed order: base handling, hide the progress view, log, caller callback, then
     * dialogs, so the caller's callback runs before any dialog is shown.
     */
    override fun onError(e: Throwable) {
        super.onError(e)
        try {
            bindProgressBar?.visibility = View.GONE
        } catch (e: Exception) {
            e.logDebug()
        }
        e.logDebug()
        onErrorCallback?.invoke(e)

        if (showErrorDialog) {
            when (e) {
                is APIManager.APIException -> if (e.message?.isEmpty() == true) {
                    showDialog(getContext()?.getLanguageString("no_internet"))
                } else {
                    showDialog(e.message)
                }
                is APIManager.LoggedInInAnotherDeviceException -> {
                    showBeingLoggedOutDialog(e.message)
                    // The logged-in flag is cleared at once, while the logout broadcast waits
                    // until the dialog is dismissed.
                    Preferences.setLoggedIn(getContext(), false)
                }
                else -> showDialog(getContext()?.getLanguageString("no_internet"))
            }
        }
        // Runs independently of showErrorDialog.
        when (e) {
            is APIManager.ForceUpdateException -> showForceUpdateDialog(e.message)
            is APIManager.CRSTokenException -> {
                showCRSTokenDialog()
            }
            else -> {
            }
        }
    }

    override fun onComplete() {
        super.onComplete()
        try {
            bindProgressBar?.visibility = View.GONE
        } catch (e: Exception) {
            e.logDebug()
        }
    }

    /**
     * Returns null only when the fragment has no context and no activity is set.
     */
    private fun getContext(): Context? {
        return fragment?.context
                ?: activity
    }

    /**
     * A null message shows nothing; otherwise the dialog goes through the host's
     * showDialogOnlyWhenResumed.
     */
    private fun showDialog(message: String?) {
        message?.let {
            when {
                fragment != null -> fragment!!.showDialogOnlyWhenResumed(it.toAlertDialog(getContext()))
                activity != null -> activity!!.showDialogOnlyWhenResumed(it.toAlertDialog(getContext()))
            }
        }
    }

    private fun showBeingLoggedOutDialog(message: String?) {
        message?.let { msg ->
            getContext()?.let {
                val dialog = BaseAlertDialog.Builder(it, msg)
                        .cancelExecuteDismiss()
                        .setDismissAction {
                            MyLocalBroadcastManager.getInstance(getContext()!!).sendBroadcast(Intent("broadcast_being_logged_out"))
                        }
                        .unCancelable()
                        .build()
                when {
                    fragment != null -> fragment!!.showDialogOnlyWhenResumed(dialog)
                    activity != null -> activity!!.showDialogOnlyWhenResumed(dialog)
                }
            }
        }
    }

    private fun showCRSTokenDialog() {
        val positiveBtnText = getContext()?.getLanguageString("ok")
        // Server-provided smart parking text wins; the localized crs_token_error string is used
        // only when that info or its field is null.
        val text = MiraApplication.getSmartParkingStaticInfo()?.crsErrorGeneral
                ?: getContext()?.getLanguageString("crs_token_error")

        val dialog = AlertDialog.Builder(getContext())
                .setMessage(text)
                .setPositiveButton(positiveBtnText, null)
                .setCancelable(false)

        // show() comes before getButton, because AlertDialog creates its buttons only once the
        // dialog has been shown.
        val alert = dialog.create()
        alert.show()
        // Replacing the button's click listener stops the automatic dismiss, so dismiss is called
        // explicitly here.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            alert.dismiss()

            // Only these two hosts leave the parking screen, by popping the back stack or
            // finishing the activity; any other host just closes the dialog.
            if (fragment is SmartParkingMainFragment)
                fragment?.fragmentManager?.popBackStackImmediate()
            else if (activity is ParkingReservationActivity)
                activity?.finish()
        }
    }

    private fun showForceUpdateDialog(message: String?) {
        val positiveBtnText = getContext()?.getLanguageString("update")
        message?.let {
            val dialog = AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setPositiveButton(positiveBtnText, null)
                    .setCancelable(false)

            val alert = dialog.create()
            alert.show()
            // The click listener never dismisses, so this non-cancelable dialog stays on screen
            // after the store opens.
            val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener(View.OnClickListener {
                // Opens the store app through a market URI and falls back to the web store URL
                // when no activity can handle it.
                val packageName = getContext()?.packageName ?: return@OnClickListener
                try {
                    getContext()?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (anfe: ActivityNotFoundException) {
                    getContext()?.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            })
        }
    }
}
