/*
 * Gson TypeToken carrying InnerParkingBeaconResponse, the target type for Gson deserialization.
 */
package com.dradavex.miraplace.api

import com.google.gson.reflect.TypeToken
import com.dradavex.miraplace.model.InnerParkingBeaconResponse

class GetInnerParkingBeaconMacAddressesTypeToken : TypeToken<InnerParkingBeaconResponse>() {
}
