/*
 * Wraps the device's default Bluetooth adapter to report whether Bluetooth is missing, off or on,
 * to switch it on, and to run a low-latency BLE scan. The scan only reports devices that advertise
 * either of two service UUIDs. Callers pass the same ScanCallback to startScanning and
 * stopScanning, because the scanner stops a scan by its callback. isScanning records the last of
 * those two calls that got past its checks.
 */
package com.dradavex.miraplace

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.ParcelUuid
import java.util.UUID

object BLEManager {

    const val BLUETOOTH_UNAVAILABLE: Int = -1
    const val BLUETOOTH_ON: Int = 0
    const val BLUETOOTH_OFF: Int = 1

    private val uuid: Array<UUID> = arrayOf(
        UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701"),
        UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
    /**
     * Filled in init with one filter per UUID; a list of filters matches a device that passes any
     * one of them.
     */
    private val scanFilter = ArrayList<ScanFilter>()
    private val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    var isScanning = false

    /**
     * Null on a device without Bluetooth, which bluetoothState maps to BLUETOOTH_UNAVAILABLE.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    init {
        scanFilter.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(uuid[0])).build())
        scanFilter.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(uuid[1])).build())
    }

    /**
     *
     * Returns Int state
     *
     * -1 = no bluetooth available on device, 1 = bluetooth off, 0 = bluetooth on
     */
    fun bluetoothState(): Int {
        return if (bluetoothAdapter == null){
             BLUETOOTH_UNAVAILABLE
        } else if (!bluetoothAdapter.isEnabled) {
             BLUETOOTH_OFF
        }else {
             BLUETOOTH_ON
        }
    }

    fun turnOn() {
        // The state check rules out a null adapter before the non-null assertion below.
        if(bluetoothState() == BLUETOOTH_OFF) {
            bluetoothAdapter!!.enable()
        }
    }

    val hasBLE: Boolean
        get() = MiraApplication.instance.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    fun startScanning(scanCallback: ScanCallback) {
        // Does nothing when the device lacks BLE or Bluetooth is not on, so isScanning keeps its
        // previous value.
        if(hasBLE && bluetoothState() == BLUETOOTH_ON) {
            val mBLEscanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
            isScanning = true
            mBLEscanner?.startScan(scanFilter, scanSettings, scanCallback)
        }
    }

    fun stopScanning(scanCallback: ScanCallback) {
        if(!hasBLE) {
            return
        }

        val mBLEscanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
        isScanning = false
        mBLEscanner?.stopScan(scanCallback)
    }
}
