/*
 * Hosts the parking reservation flow in a fragment container, starting with the reservation form
 * fragment. While the activity exists, it listens on the local broadcast manager for a
 * session-expired action and shows a time-up dialog whose dismissal finishes the screen. Finishing
 * cancels the current reservation through the application object unless needToCancelReservation
 * has been cleared first. Destruction stops the application's reservation countdown and removes
 * the receiver.
 */
package com.dradavex.miraplace.fragment.member.smartparking.reservation

import com.dradavex.miraplace.Constants
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.R
import com.dradavex.miraplace.base.BaseAlertDialog
import com.dradavex.miraplace.base.FragmentContainerActivity
import com.dradavex.miraplace.extensions.getLanguageString

class ParkingReservationActivity : FragmentContainerActivity() {

    /**
     * Defaults to true, so every finish, including back navigation, cancels the reservation; it
     * has to be set false before finish for a reservation to survive closing the screen.
     */
    var needToCancelReservation: Boolean = true
    /**
     * Passed unchanged to cancelParkingReservation in finish, so it may still be null there.
     */
    var currentReservationId: String? = null

    override val contentRes: Int = R.layout.activity_fragment_container_only

    override val toolbarHasLogo: Boolean = false

    override fun leftButtonClick() {
        onBackPressed()
    }

    override fun rightButtonClick() {

    }

    override fun setTextLang() {

    }

    override fun toolbarTitle(): String? = getLanguageString("toolbar_parking_reservation")

    override fun createBaseFragment() {
        startFragment(ParkingReservationFormFragment(), false, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so expiry broadcasts are only received
        // between those two calls.
        MyLocalBroadcastManager.getInstance(this).registerReceiver(sessionExpiredBroadcastReceiver,
                IntentFilter("parking_reservation_session_expired"))
    }

    override fun onDestroy() {
        MiraApplication.instance.stopParkingReservationCountdown()
        MyLocalBroadcastManager.getInstance(this).unregisterReceiver(sessionExpiredBroadcastReceiver)
        super.onDestroy()
    }

    override fun finish() {
        if (needToCancelReservation) {
            MiraApplication.instance.cancelParkingReservation(currentReservationId)
        }
        super.finish()
    }

    private val sessionExpiredBroadcastReceiver: BroadcastReceiver
            = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The message comes from paymentTimeOutMessage first, then the localized time-up text,
            // then an empty string. Dismissing calls finish, which also cancels the reservation
            // while needToCancelReservation is true.
            showDialogOnlyWhenResumed(
                    BaseAlertDialog.Builder(this@ParkingReservationActivity,
                            MiraApplication.getSmartParkingStaticInfo()?.paymentTimeOutMessage
                                ?: getLanguageString("parking_reservation_time_up_dialog") ?: "")
                        .cancelExecuteDismiss()
                        .setDismissAction {
                            finish()
                        }.build()
            )
        }
    }

    /**
     * Only the Google Pay request code goes to the fragment in the container, and super is skipped
     * for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for request code REQUEST_PARKING_RESERVATION_GOOGLE_PAY are forwarded to the hosted fragment
        if (requestCode == Constants.REQUEST_PARKING_RESERVATION_GOOGLE_PAY) {
            (supportFragmentManager.findFragmentById(R.id.fragment_container))?.onActivityResult(
                    requestCode, resultCode, data)
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun backgroundDrawable(): Int = R.drawable.bg_1

}
