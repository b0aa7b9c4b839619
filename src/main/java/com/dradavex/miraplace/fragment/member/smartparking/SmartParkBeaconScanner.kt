/*
 * Holds one app-wide BLE scan for smart-parking beacons and routes each hit to the gate-in or
 * gate-out manager. A one-second Handler tick, posted from the constructor and again by
 * startScanning, counts ticks since the last hit and restarts the BLE scan when the count reaches
 * its limit; each hit resets the count. isScanning gates both the tick's counting and the
 * callback, so pauseScanning and resumeScanning only flip the flag and broadcast, while
 * stopScanning also stops the BLE scan and the tick. setup must supply a context before
 * startScanning, restartScanningIfNeeded or showGateInNotification run, since each reads it.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.dradavex.miraplace.BLEManager
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.activity.MainActivity
import com.dradavex.miraplace.extensions.DLog
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.extensions.isBluetoothGranted
import com.dradavex.miraplace.extensions.lastDigits

class SmartParkBeaconScanner {

    /**
     * Reading it before setup throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    var isScanning = false

    private var noBeaconCount = 0
    /**
     * The no-argument Handler binds to the looper of the thread that first builds the singleton,
     * and every tick runs there.
     */
    private var handler = Handler()
    private val maxNoBeaconCunt = 7

    companion object {

        /**
         * Built eagerly, so the init block posts the tick before any setup; the tick reads context
         * only while isScanning is true, which only startScanning or resumeScanning set.
         */
        private val instance = SmartParkBeaconScanner()

        fun getInstance(): SmartParkBeaconScanner {
            return instance
        }

        /**
         * Upper bound in milliseconds on how long the gate-in wake lock can be held.
         */
        private const val WAKELOCK_TIMEOUT = 30000L
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Only the car park's beacons pass the scan filter. A hit resets the miss count and,
            // unless scanning is paused, starts the gate-out process for a car the gate-in left in
            // the lot, else the gate-in process; an inner-park beacon means the car is inside, so
            // it starts no gate-out.
            if (result == null || !isScanning) return
            noBeaconCount = 0
            // An inner-park beacon is recognised by matching its device MAC address against the
            // application's list.
            val isInnerParking = MiraApplication.innerParkingBeaconMacAddresses.contains(result.device.address)
            // && binds tighter than ||, so gate-out applies when touch-free is on with a saved
            // plate, or when the reservation is in gate. Example: touch-free off, in gate, outer
            // beacon calls startExitProcess; an inner beacon then does nothing.
            if (Preferences.getIsParkUsingTouchFree(context) && Preferences.getLastEnteredCarPlateNumber(context).isNotEmpty()
                    || MiraApplication.getParkingReservation().isInGate) { if (!isInnerParking) SmartParkGOManager.getInstance().startExitProcess() }
            else SmartParkGIManager.instance.startEnteringProcess(isInnerParking)
        }
    }

    private val periodicUpdate: Runnable = object : Runnable {
        override fun run() {
            // Removing before reposting keeps one pending tick even when startScanning also posts
            // it.
            handler.removeCallbacks(this)
            // Rescheduled before any early return, so the tick keeps going while permission is
            // missing or scanning is paused.
            handler.postDelayed(this, 1000)

            DLog.i("=== GateInBeaconScanner", "Handler starts doing job.")

            if (isScanning) {
                // Without Bluetooth permission the count freezes, so no restart is attempted.
                if (!context.isBluetoothGranted()) {
                    return
                }

                // This tick runs every 1000 ms. With a limit of 7, the BLE scan restarts about
                // every 7 seconds while isScanning is true, so no more than 5 starts fall in any
                // 30 seconds. The == check and the reset keep the count within 0 to 6.
                noBeaconCount++

                if (noBeaconCount == maxNoBeaconCunt) {
                    DLog.i("=== GateInBeaconScanner", "(RE) Scanning is about to restart (missed $maxNoBeaconCunt times).")

                    noBeaconCount = 0

                    DLog.i("=== GateInBeaconScanner", "(RE) Scanning is about to stop")
                    // Stopping and starting with the same callback replaces the platform scan;
                    // hits keep going to scanCallback.
                    BLEManager.stopScanning(scanCallback)

                    DLog.i("=== GateInBeaconScanner", "(RE) Scanning is about to start")
                    BLEManager.startScanning(scanCallback)
                }
            }

        }
    }

    init {
        // Starts the tick for the life of the singleton; only stopScanning removes it, and
        // startScanning posts it again.
        handler.removeCallbacks(periodicUpdate)
        handler.post(periodicUpdate)
    }

    fun setup(ctx: Context) {
        context = ctx
    }

    fun startScanning() {
        // Without permission neither the scan nor the flag changes, so a later call can still
        // start it.
        if (!context.isBluetoothGranted()) {
            return
        }

        if (!isScanning) {
            handler.removeCallbacks(periodicUpdate)
            handler.post(periodicUpdate)

            DLog.i("=== SmartParkBeaconScanner", "Scanning is about to start")
            // Resetting gives the new scan a full seven ticks before its first restart.
            noBeaconCount = 0
            BLEManager.startScanning(scanCallback)
            isScanning = true
            MyLocalBroadcastManager.getInstance(MiraApplication.getInstance()).sendBroadcast(Intent("scanning_start"))
        }
    }

    fun stopScanning() {
        // Runs and broadcasts "scanning_stop" even when nothing was scanning.
        isScanning = false

        DLog.i("=== SmartParkBeaconScanner", "Scanning is about to stop")
        BLEManager.stopScanning(scanCallback)
        handler.removeCallbacks(periodicUpdate)
        MyLocalBroadcastManager.getInstance(MiraApplication.getInstance()).sendBroadcast(Intent("scanning_stop"))
    }

    fun pauseScanning() {
        // The BLE scan and the tick keep running; hits are dropped and the tick skips counting.
        isScanning = false
        MyLocalBroadcastManager.getInstance(MiraApplication.getInstance()).sendBroadcast(Intent("scanning_stop"))
    }

    fun resumeScanning() {
        // noBeaconCount is not reset here, so a count of 5 at pause restarts the scan two ticks
        // after resume.
        isScanning = true
        MyLocalBroadcastManager.getInstance(MiraApplication.getInstance()).sendBroadcast(Intent("scanning_start"))
    }

    /**
     * Applies the service's stop test; otherwise startScanning, which does nothing if already
     * scanning.
     */
    fun restartScanningIfNeeded() {
        val parkingReservation = MiraApplication.getParkingReservation()
        if (!parkingReservation.isEmpty) {
            if (!parkingReservation.isReserved && parkingReservation.isInGate && parkingReservation.isUnlockTimedOut) {
                if (!Preferences.getIsParkUsingTouchFree(MiraApplication.getInstance())) {
                    return
                }
            }
        }

        this.startScanning()
    }

    fun showGateInNotification(isInnerParking: Boolean) {
        val currenTime = System.currentTimeMillis()
        // Show at most once every 12 hours
        if (currenTime - Preferences.getLastTimeShowGateInNotification(context) < 43200000) return

        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.putExtra("notification_redirect_key", "gate_in")
        notificationIntent.putExtra("is_inner_parking", isInnerParking)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent; FLAG_IMMUTABLE is
        // required from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(context, System.currentTimeMillis().lastDigits(6), notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val parkNotificationBuilder =
            NotificationCompat.Builder(context, "parking_beacon_notification_channel_id")
                .setColor(context.getColorCompat(R.color.accent))
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(MiraApplication.getSmartParkingStaticInfo()?.gateInNotificationContent ?: "")
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(MiraApplication.getSmartParkingStaticInfo()?.gateInNotificationContent ?: "")
                )
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(System.currentTimeMillis().lastDigits(6).toString())
                .setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Mira:GateInNotification")
        wakeLock.acquire(WAKELOCK_TIMEOUT)
        notificationManager.notify(System.currentTimeMillis().lastDigits(6), parkNotificationBuilder.build())
        wakeLock.release()

        // Recorded after notify, so the twelve-hour window counts from this post.
        Preferences.setLastTimeShowGateInNotification(context, System.currentTimeMillis())
    }
}
