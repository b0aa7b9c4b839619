/*
 * Runs a foreground service that keeps the smart-parking beacon scan alive and shuts itself down
 * when scanning no longer applies. onCreate hands the service context to the shared
 * SmartParkBeaconScanner, registers three local broadcasts and the system Bluetooth state
 * broadcast, then either stops at once or posts the foreground notification; onDestroy undoes each
 * registration and stops the scanner. The same stop test is checked on create, on each start
 * command and on each reservation update: a non-empty reservation that is not reserved, is in gate
 * and has its unlock timed out, while touch-free parking is off. A Bluetooth switch-off or an
 * unlock-timeout broadcast stops the service with no test.
 */
package com.dradavex.miraplace.fragment.member.smartparking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.getLanguageString
import com.dradavex.miraplace.extensions.isBluetoothGranted
import com.dradavex.miraplace.extensions.isFineLocationGranted
import com.dradavex.miraplace.extensions.registerLocalBraodcast
import com.dradavex.miraplace.extensions.unregisterLocalBroadcast
import com.dradavex.miraplace.model.ParkingReservation

class ForegroundBeaconService : Service() {

    /**
     * Set by the first start command that finds both permissions granted; later start commands
     * skip the permission check.
     */
    var isRunningAlready = false
    /**
     * Shared app-wide instance; setup in onCreate must run before any startScanning call, which
     * reads the context set there.
     */
    private val smartParkBeaconScanner = SmartParkBeaconScanner.getInstance()
    /**
     * Read from MiraApplication on every access, so each stop test sees the current reservation
     * rather than one captured at creation.
     */
    private val parkingReservation: ParkingReservation get() = MiraApplication.getParkingReservation()

    private val parkingReservationUpdateBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!parkingReservation.isEmpty && !parkingReservation.isReserved
                && parkingReservation.isInGate && parkingReservation.isUnlockTimedOut) {
                if (!Preferences.getIsParkUsingTouchFree(MiraApplication.getInstance())) {
                    this@ForegroundBeaconService.stopSelf()
                }
            }
        }
    }

    private val parkingReservationUnlockTimeoutBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            this@ForegroundBeaconService.stopSelf()
        }
    }

    private val gateInBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or a missing extra both count as an outer, not inner, parking
            // beacon.
            SmartParkGIManager.instance.startEnteringProcess(intent?.getBooleanExtra("is_inner_parking", false) ?: false)
        }
    }

    private val bluetoothOffBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent gives null and a missing extra gives ERROR; only STATE_OFF matches,
            // so turning on and the in-between states leave the service running.
            val bluetoothState = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            when (bluetoothState) {
                BluetoothAdapter.STATE_OFF -> {
                    this@ForegroundBeaconService.stopSelf()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Must come before any start command, since the scanner's startScanning reads the context
        // stored here.
        smartParkBeaconScanner.setup(this)
        registerLocalBraodcast(parkingReservationUpdateBroadcastReceiver, "parking_reservation_updated")
        registerLocalBraodcast(parkingReservationUnlockTimeoutBroadcastReceiver, "parking_reservation_unlock_timed_out")
        registerLocalBraodcast(gateInBroadcastReceiver, "clicked_gate_in_notification")
        // Registered through the platform rather than the local helper, so onDestroy removes it
        // with unregisterReceiver.
        registerReceiver(bluetoothOffBroadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        if (!parkingReservation.isEmpty) {
            if (!parkingReservation.isReserved && parkingReservation.isInGate && parkingReservation.isUnlockTimedOut) {
                if (!Preferences.getIsParkUsingTouchFree(MiraApplication.getInstance())) {
                    stopSelf()
                    // Returning skips startForeground; the receivers are already registered, and
                    // onDestroy removes them.
                    return
                }
            }
        }

        startForeground()
    }

    override fun onDestroy() {
        unregisterLocalBroadcast(parkingReservationUpdateBroadcastReceiver)
        unregisterLocalBroadcast(parkingReservationUnlockTimeoutBroadcastReceiver)
        unregisterLocalBroadcast(gateInBroadcastReceiver)
        unregisterReceiver(bluetoothOffBroadcastReceiver)
        // Stopping the scanner also removes its one-second tick, so no scan restarts happen after
        // the service is gone.
        smartParkBeaconScanner.stopScanning()
        // Passing true also removes the foreground notification.
        stopForeground(true)
        super.onDestroy()
    }

    /**
     * startScanning does nothing while already scanning, so calling it from several branches
     * starts the scan once. Example: an in-gate, timed-out reservation with touch-free on keeps
     * scanning; with touch-free off the service stops instead.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!parkingReservation.isEmpty && !parkingReservation.isReserved
            && parkingReservation.isInGate && parkingReservation.isUnlockTimedOut) {
            if (!Preferences.getIsParkUsingTouchFree(MiraApplication.getInstance())) {
                stopSelf()
            } else {
                smartParkBeaconScanner.startScanning()
            }
        } else {
            smartParkBeaconScanner.startScanning()
        }

        if (isRunningAlready) {
            return super.onStartCommand(intent, flags, startId)
        } else {
            // The service stops when either permission is missing; scanning needs both.
            if (!isFineLocationGranted() || !isBluetoothGranted()) {
                stopSelf()
            } else {
                isRunningAlready = true
                smartParkBeaconScanner.startScanning()
            }
        }
        // Both the first and later start commands return the base class result.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startForeground() {
        val notificationBuilder = NotificationCompat.Builder(this, "parking_beacon_notification_channel_id")
            .setColor(ContextCompat.getColor(this, R.color.accent))
            .setSmallIcon(R.drawable.status_bar_icon)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setContentTitle(getLanguageString("smart_parking_scanning_notification_title"))
            .setContentText(getLanguageString("smart_parking_scanning_notification_content"))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(getLanguageString("smart_parking_scanning_notification_content"))
            )

        // Channels exist only from Android O on; the id must match the builder's, and the
        // scanner's gate-in notification posts on the same channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "parking_beacon_notification_channel_id",
                getLanguageString("smart_parking"),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Fixed id, so every foreground start replaces the same notification instead of adding
        // one.
        val uniqueNumber = 1234
        startForeground(uniqueNumber, notificationBuilder.build())
    }

    /**
     * Started only, never bound; returning null refuses any bind request.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
