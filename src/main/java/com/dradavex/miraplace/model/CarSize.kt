/*
 * Holds a car's length, width and height as strings, mapped by Gson from capitalized JSON keys and
 * empty by default.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

data class CarSize(
        @SerializedName("CarLength")
        var carLength: String? = "",
        @SerializedName("CarWidth")
        var carWidth: String? = "",
        @SerializedName("CarHeight")
        var carHeight: String? = ""
)
