/*
 * Schedules one high-priority notification for five minutes before a parking reservation's extend
 * deadline, and cancels it on request. add builds the notification and posts a delayed runnable on
 * a shared Handler. When the runnable fires, it shows that notification at most once per
 * reservation ID, using Preferences to remember the ID. The singleton's reserveID, notification
 * and single Intent are shared between add, remove and the runnable.
 */
package com.dradavex.miraplace

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import androidx.core.app.NotificationCompat
import com.dradavex.miraplace.activity.MainActivity
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.model.ParkingReservation
import java.util.Date

object SmartParkNotification {
    /**
     * Built without a Looper argument, so it runs the runnable on the thread that first touched
     * this object.
     */
    private val handler = Handler()
    private val context = MiraApplication.instance
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val parkingIntent = Intent(context, MainActivity::class.java)
    /**
     * Serves as both the notification ID and the PendingIntent request code, so a new notification
     * replaces the old one instead of adding another.
     */
    private const val NOTIFICATION_ID = 9898

    private var notification: Notification? = null
    private var reserveID: String? = null

    private val runnable = Runnable { notifyExpiringSoon() }

    fun remove() {
        handler.removeCallbacks(runnable)
        reserveID = null
        notificationManager.cancel(NOTIFICATION_ID)
    }

    fun add(reservation: ParkingReservation, title: String?) {
        // Only the latest schedule stays pending.
        handler.removeCallbacks(runnable)
        // With no deadline nothing is scheduled, and reserveID and notification keep their
        // previous values.
        val extendDeadlineMs = reservation.extendDeadlineMs ?: return
        reserveID = reservation.reserveId

        // Checking parking time validity
        val bookingEndInMs = extendDeadlineMs - 300000
        // For example, a deadline twenty minutes away puts bookingEndInMs fifteen minutes away,
        // giving a delay of 900000 ms; if that point has already passed, the delay is 0 and the
        // notification fires at once.
        val timeDiff = bookingEndInMs - Date().time
        val delay = if (timeDiff < 0) 0L else bookingEndInMs - Date().time
        // A missing latestArrivalTimeMs counts as 0, which is always in the past, so such a
        // reservation is never scheduled.
        val notificationExpired = bookingEndInMs <= 0 || (reservation.latestArrivalTimeMs
                ?: 0L) <= Date().time
        if (notificationExpired) {
            notification = null
            return
        }

        // Preparing notification
        parkingIntent.putExtra("notification_redirect_key", "extend_smart_park_expired")
        val notificationBuilder = NotificationCompat.Builder(context, "parking_beacon_notification_channel_id")
        notification = notificationBuilder.setColor(context.getColorCompat(R.color.accent))
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(title ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(title ?: ""))
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
        parkingIntent.putExtra("notification_content", notification)
        parkingIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The tap's intent is taken once its extras are complete, so it carries the notification.
        notification?.contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, parkingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        handler.postDelayed(runnable, delay)
    }

    private fun notifyExpiringSoon() {
        // The ID is read when the runnable fires, so a remove() that clears it earlier prevents
        // the notification.
        val reserveID = reserveID ?: return

        // Only notify once by remembering the last pushed notification
        if (Preferences.getLastPushedExpiredSoonReserveID(context) == reserveID) return

        notification?.let {
            // The ID is stored only when there is a notification to show.
            Preferences.setLastPushedExpiredSoonReserveID(context, reserveID)
            notificationManager.notify(NOTIFICATION_ID, it)
        }
    }
}
