package com.dradavex.miraplace.geofence

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.extensions.isFineLocationGranted
import com.dradavex.miraplace.extensions.logDebug

/**
 * Class to setup and maintain the at least one geoFence to trigger the receiver
 */
object GeoFenceManager {

	private val MIRA_PLAZA_LAT = 22.300493240356445		//Latitude of the Mira Place in Str
	private val MIRA_PLAZA_LON = 114.17467498779297		//Longitude of the Mira Place in Str
	/**
	 * Radius in metres of the single circular fence around the coordinates above.
	 */
	private val GEOFENCE_RADIUS_IN_METERS = 1000f	//1000m

	// the Geofencing Client
	private var geofencingClient = LocationServices.getGeofencingClient(MiraApplication.instance!!)

	private var fences: ArrayList<Geofence> = ArrayList()

	init {
		// One fence with a fixed ID, reporting both enter and exit. Responsiveness is 1 * 60 *
		// 1000 = 60,000 ms, so alerts may come up to about one minute late.
		fences.add(Geofence.Builder().setRequestId("mira_plaza")
			.setCircularRegion(MIRA_PLAZA_LAT, MIRA_PLAZA_LON, GEOFENCE_RADIUS_IN_METERS)
			.setExpirationDuration(Geofence.NEVER_EXPIRE)
			.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
			.setNotificationResponsiveness(1 * 60 * 1000).build())
	}

	fun startFencing() {
		Log.i("GeoFence", "GeoFencing Started")
		val context = MiraApplication.instance!!
		//Check if the permission ACCESS_FINE_LOCATION has already granted
		if (context.isFineLocationGranted()) {
			// Runs only with fine location granted. Without it nothing is registered and no error
			// is logged.
			geofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
				?.run {
					addOnSuccessListener {
						Log.i("Geofence", "Geofence has been successfully added")
					}
					addOnFailureListener {
						it.logDebug()
					}
				}
		}
	}

	/**
	 * Build the GeofencingRequest using the list of geofence objects we created and the initial
	 * trigger type.
	 */
	private fun getGeofencingRequest(): GeofencingRequest {
		return GeofencingRequest.Builder().run {
			// INITIAL_TRIGGER_ENTER makes a device already inside the fence get an ENTER event as
			// soon as the fence is added.
			setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
			addGeofences(fences)
			build()
		}
	}

	/**
	 * Return a PendingIntent that will send a broadcast when a geofence is triggered
	 */
	private fun getGeofencePendingIntent(): PendingIntent {
		val intent = Intent(MiraApplication.instance!!, GeoFenceTransitionsReceiver::class.java)
		// Fixed request code 0 with FLAG_UPDATE_CURRENT, so every call to startFencing reuses one
		// PendingIntent.
		return PendingIntent.getBroadcast(MiraApplication.instance!!, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
	}
}
