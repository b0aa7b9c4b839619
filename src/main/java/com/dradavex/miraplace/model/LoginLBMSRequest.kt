/*
 * Gson request body for logging in, which carries the credentials and device details under
 * snake_case JSON keys.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName
import com.dradavex.miraplace.MiraApplication

class LoginLBMSRequest {

    var email: String = ""
    var password: String = ""
    @SerializedName("device_token")
    var deviceToken: String = ""
    @SerializedName("registration_id")
    var registrationId: String = ""
    @SerializedName("device_model")
    var deviceModel: String = ""
    /**
     * This stays "Android" unless a caller overwrites it.
     */
    @SerializedName("device_os")
    var deviceOS: String = "Android"
    @SerializedName("UUID")
    var uuid: String = ""
    @SerializedName("android_id")
    var androidId: String = ""
    /**
     * The value is read from MiraApplication.currentLanguage when each instance is constructed.
     */
    @SerializedName("lang")
    var language: String = MiraApplication.currentLanguage

}
