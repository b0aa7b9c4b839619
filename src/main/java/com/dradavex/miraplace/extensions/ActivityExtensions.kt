/*
 * Handles runtime permission requests and the system prompt to turn on location. The permission
 * helpers check each permission and request only when something is missing. Results arrive in the
 * activity's permission callback under the given request code. showLocationRequest asks Play
 * services whether low-power location is available and starts the system resolution dialog when it
 * is needed. If that dialog cannot start, or the settings cannot be changed, it falls back to
 * showLocationServiceDialog.
 */
package com.dradavex.miraplace.extensions

import com.dradavex.miraplace.Constants
import android.app.Activity
import android.content.DialogInterface
import android.content.IntentSender
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes

fun Activity.checkPermission(permissionString: String, permissionCode: Int) {
    if (ContextCompat.checkSelfPermission(
                    this,
                    permissionString
            ) != PackageManager.PERMISSION_GRANTED
    ) {
        // Nothing is requested when the permission is already granted, so no callback fires in
        // that case.
        ActivityCompat.requestPermissions(this, arrayOf(permissionString), permissionCode)
    }
}

fun Activity.checkPermissions(
        permissionArray: Array<String>,
        permissionCode: Int
): Boolean {
    // An empty array returns true and requests nothing.
    var allGranted = true

    permissionArray.forEach {
        if (ContextCompat.checkSelfPermission(
                        this,
                        it
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            allGranted = false
        }
    }

    if (!allGranted) {
        // The whole array is requested, including entries that are already granted, under a single
        // code.
        ActivityCompat.requestPermissions(this, permissionArray, permissionCode)
    }

    return allGranted
}

/*
* checkLocationSettings() checks whether Location Service is on or off and triggers the dialog.
* */
fun Activity.showLocationRequest(
        positiveOnClickListener: DialogInterface.OnClickListener,
        negativeOnClickListener: DialogInterface.OnClickListener
) {
    // connect() is asynchronous, and the settings check below is issued on this client right away.
    val googleApiClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API).build()

    googleApiClient.connect()

    val locationRequest: LocationRequest = LocationRequest.create()
    // A low-power request polls every 10000 ms, with a fastest interval of 5000 ms.
    locationRequest.priority = LocationRequest.PRIORITY_LOW_POWER
    locationRequest.interval = 10000
    locationRequest.fastestInterval = (10000 / 2).toLong()

    val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
    // Always-show keeps the "never" option off the system dialog.
    builder.setAlwaysShow(true)

    val result: PendingResult<LocationSettingsResult?> = LocationServices.SettingsApi
            .checkLocationSettings(googleApiClient, builder.build())

    result.setResultCallback { result1 ->
        val status: Status = result1?.status!!
        // SUCCESS and any other codes fall through with no action.
        when (status.statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {

                // The outcome is delivered to onActivityResult with request code REQUEST_CHECK_LOCATION_SETTINGS.
                status.startResolutionForResult(this, Constants.REQUEST_CHECK_LOCATION_SETTINGS)
            } catch (e: IntentSender.SendIntentException) {
                e.logDebug()
                // If the resolution intent cannot be sent, the app's own dialog is shown with the
                // same listeners.
                this.showLocationServiceDialog(positiveOnClickListener, negativeOnClickListener)
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                this.showLocationServiceDialog(positiveOnClickListener, negativeOnClickListener)
            }
        }
    }
}
