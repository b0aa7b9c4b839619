package com.dradavex.miraplace.fragment.member.smartparking

import android.app.Activity
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.dradavex.miraplace.BLEManager
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.dialog.ProgressDialogSingleton
import com.dradavex.miraplace.extensions.toAlertDialog
import com.dradavex.miraplace.extensions.DLog
import com.dradavex.miraplace.extensions.isBluetoothGranted
import com.valbevel.pcore.Valbevel

/**
 * Scans beacons while the parking SDK looks for the member's car: every result goes to
 * Valbevel.onBLEScan. The SDK starts and stops the scan through its onBLEScanChange (also when
 * find my car runs none, as during navigation), which the host's listener passes on here.
 */
class FindMyCarBeaconScanner {

    var isScanning = false

    companion object {
        /** The scanner that is running, if any: the one the SDK's scan changes apply to. */
        private var current: FindMyCarBeaconScanner? = null

        /** The scanner the SDK's scan changes start and stop when find my car has none running. */
        private val forSdk = FindMyCarBeaconScanner()

        @JvmStatic
        fun onBLEScanChange(isScanning: Boolean) {
            val scanner = current ?: forSdk
            if (isScanning) BLEManager.startScanning(scanner.scanCallback)
            else {
                BLEManager.stopScanning(scanner.scanCallback)
                if (scanner !== forSdk) BLEManager.stopScanning(forSdk.scanCallback)
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null || !Valbevel.isInstance()) return
            Valbevel.getInstance().onBLEScan(result.device, result.rssi)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { onScanResult(0, it) }
        }
    }

    fun startScanning() {
        if (!MiraApplication.instance.isBluetoothGranted() || isScanning) {
            return
        }
        DLog.i("=== FindMyCarBeaconScanner", "Scanning is about to start")
        current?.stopScanning()
        current = this
        BLEManager.startScanning(scanCallback)
        isScanning = true
    }

    /**
     * Find my car: the progress dialog shows while the parking SDK looks for the car (it goes with the SDK's
     * "parking_find_my_car_dismiss"), with the beacons scanned for it; a SDK that is not running, or that cannot
     * start, gives the "cannot start find my car" message instead.
     */
    fun findMyCar(activity: Activity?) {
        ProgressDialogSingleton.show(activity)
        startScanning()
        if (!Valbevel.isInstance() || Valbevel.getInstance().startFindMyCar() != "") {
            ProgressDialogSingleton.dismiss(activity)
            stopScanning()
            MiraApplication.getSmartParkingStaticInfo()?.pkSdkErrorCannotStartFindMyCar?.toAlertDialog(activity)?.show()
        }
    }

    fun stopScanning() {
        if (current == this) current = null
        if (!isScanning) return
        isScanning = false
        DLog.i("=== FindMyCarBeaconScanner", "Scanning is about to stop")
        BLEManager.stopScanning(scanCallback)
    }
}
