/*
 * Handles one automatic gate-out attempt when the exit beacon is detected. startExitProcess uses a
 * flag to stop repeat attempts, requires the app to be in the foreground, and checks the stored
 * member number, car plate and touch-free setting before calling openTheGate. openTheGate pauses
 * the beacon scanner and sends the parking-record update. Success and failure both clear the flag,
 * and its setter then drops pending subscriptions and resumes scanning. Success also broadcasts
 * the gate-out intent and turns the touch-free setting off, and all callers share the one instance
 * from getInstance.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import android.content.Intent

import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.api.ApiDataManager
import com.dradavex.miraplace.extensions.DLog
import com.dradavex.miraplace.extensions.disposedBy
import com.dradavex.miraplace.extensions.isAppInForeground

import io.reactivex.disposables.CompositeDisposable

class SmartParkGOManager {

    // Clearing the flag drops pending requests and lets the beacon scanner run again
    private var hasAlreadyDetectedOutGateBeacon = false
        set(value) {
            field = value
            // The `= false` initializer does not run this setter, so these side effects happen
            // only on explicit assignments.
            if (value == false) {
                compositeDisposable.clear()
                SmartParkBeaconScanner.getInstance().resumeScanning()
            }
        }
    private val context = MiraApplication.instance

    private var compositeDisposable : CompositeDisposable = CompositeDisposable()

    private constructor()

    /**
     * Calls openTheGate directly, skipping the flag, foreground and preference checks in
     * startExitProcess.
     */
    fun debugTouchFreeGateOutActions(memberNo: String) {
    	openTheGate(memberNo)
    }

    fun startExitProcess() {

        // Beacon detections that arrive while an attempt is in progress return here without doing
        // anything.
        if (hasAlreadyDetectedOutGateBeacon) { return }

        if (context.isAppInForeground()) {

            // The flag is set before any check or request, so detections during the request are
            // ignored.
            hasAlreadyDetectedOutGateBeacon = true

            val memberInfo  = ApiDataManager.getMemberInfo()

            val memberno                = memberInfo?.result?.data?.memberno
            val lastEnteredCarPlateNumber    = Preferences.getLastEnteredCarPlateNumber(context)

            if (memberno != null && lastEnteredCarPlateNumber != null && Preferences.getIsParkUsingTouchFree(context) == true) {
                openTheGate(memberno)
            }
            else {
                // If any requirement is missing, the flag is cleared straight away, and through
                // the setter scanning resumes.
                hasAlreadyDetectedOutGateBeacon = false
            }

        }

    }

    fun openTheGate(memberNo: String) {

        // Scanning stays paused until a callback clears the flag.
        SmartParkBeaconScanner.getInstance().pauseScanning()
        DLog.w("=== AfterGO", "openTheGate start")

        // The subscription is added to compositeDisposable, so the next false assignment clears
        // it.
        APIManager.updateTouchFreeParkingRecord(memberNo).subscribe(
        {
            hasAlreadyDetectedOutGateBeacon = false
            MyLocalBroadcastManager.getInstance(MiraApplication.getInstance()).sendBroadcast(Intent("parking_touch_free_gate_out"))
            // With touch-free now off, later startExitProcess calls fail the check and do not open
            // the gate again.
            Preferences.setIsParkUsingTouchFree(context, false)
        },
        {
            DLog.w("=== AfterGO", "openTheGate failed!")
            // The touch-free setting is left on, so the next beacon detection can retry.
            hasAlreadyDetectedOutGateBeacon = false
        }).disposedBy(compositeDisposable)

    }

    companion object {

        private val instance = SmartParkGOManager()

        fun getInstance(): SmartParkGOManager {
            return instance
        }

    }

}
