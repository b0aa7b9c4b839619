/*
 * Turns geofence broadcasts into a push notification. Only an enter transition goes on: the
 * receiver calls goAsync to stay alive, fetches a note through APIManager, and posts it with
 * triggerNotification. The note is posted only if it has a title or content and at least 12 hours
 * have passed since the time stored in Preferences. After posting, that time is updated, so the
 * two private methods share that stored timestamp.
 */
package com.dradavex.miraplace.geofence

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.activity.MainActivity
import com.dradavex.miraplace.api.APIManager
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.extensions.lastDigits
import com.dradavex.miraplace.extensions.logDebug
import com.dradavex.miraplace.libraries.SelfDisposeObserver

/**
 *  Receives the triggered geofence event and show a push notification
 */
class GeoFenceTransitionsReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context?, intent: Intent?) {
		if (context == null) return
		intent?.let {
			it.let {
				// A null event skips all handling.
				val geofenceEvent = GeofencingEvent.fromIntent(it)
				geofenceEvent?.run {
					// An error is only logged. Exit transitions are ignored, so they never start a
					// fetch.
					if (hasError()) Log.w("GeoFenceService", "ErrorCode: $errorCode")
					else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) getPushNoteContent(context, goAsync())
				}
			}
		}
	}

	//Fetch the transition note to be sent as push note. The broadcast is kept alive (goAsync) until
	//the note has arrived or failed.
	private fun getPushNoteContent(context: Context, pendingResult: PendingResult?) {
		// The pendingResult from goAsync is finished in both the success and error callbacks, so
		// the broadcast is released whichever way the fetch ends.
		APIManager.getGeoFencePushNote(MiraApplication.instance!!).subscribe(SelfDisposeObserver(
		{
			// 60 * 60 * 12 * 1000 is 43,200,000 ms, which is 12 hours. A note arriving within that
			// window, or one whose title and content are both null, is dropped.
			if (System.currentTimeMillis() - Preferences.getLastGeoFencePushTime(context) > 60 * 60 * 12 * 1000
				&& (it.title != null || it.content != null)) triggerNotification(context, it.title, it.content)
			pendingResult?.finish()
		}, { it.logDebug(); pendingResult?.finish() }))
	}

	//Triggers a push notification
	private fun triggerNotification(context: Context, title: String?, content: String?) {
		val intent = Intent(context, MainActivity::class.java)
		intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		val pendingIntent = PendingIntent.getActivity(context, System.currentTimeMillis().lastDigits(6),
			intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
		val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
		val builder = NotificationCompat.Builder(context, "geofence_notification_channel_id").apply {
			color = context.getColorCompat(R.color.accent)
			setSmallIcon(R.drawable.status_bar_icon)
			setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
			title?.let { setContentTitle(it) }
			content?.let {
				setContentText(it)
				setStyle(NotificationCompat.BigTextStyle().bigText(it))
			}
			setDefaults(NotificationCompat.DEFAULT_VIBRATE)
			setAutoCancel(true)
			setSound(defaultSoundUri)
			setPriority(NotificationManager.IMPORTANCE_HIGH)
			setGroup(System.currentTimeMillis().lastDigits(6).toString())
			setContentIntent(pendingIntent)
		}
		(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
			// The notification id is derived from the current time rather than fixed, so a new
			// notice does not simply replace the previous one.
			notify(System.currentTimeMillis().lastDigits(6) /*ID of notification*/, builder.build())
		}
		// The time is written only after a notification is posted. This is the timestamp the
		// 12-hour check in getPushNoteContent reads.
		Preferences.setLastGeoFencePushTime(context, System.currentTimeMillis())
	}
}
