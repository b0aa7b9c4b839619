/*
 * Request body that holds encrypted data as a list of strings.
 */
package com.dradavex.miraplace.model

import com.google.gson.annotations.SerializedName

class EncryptedGravitasRequest {
    @SerializedName("ciperData") var cipherData: List<String>? = null
}
