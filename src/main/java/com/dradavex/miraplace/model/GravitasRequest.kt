/*
 * Turns any object into an EncryptedGravitasRequest. It serializes the object to JSON with Gson
 * and URL-encodes that JSON as UTF-8. It then loads the RSA public key from the bundled asset
 * mira_public_key.pem by way of a temporary file and encrypts the encoded text into cipherData.
 * Every failing step logs the exception at debug level and makes the whole call return null.
 */
package com.dradavex.miraplace.model

import android.content.Context
import com.google.gson.Gson
import com.dradavex.miraplace.encryption.RSA
import com.dradavex.miraplace.extensions.generateTempFile
import com.dradavex.miraplace.extensions.logDebug
import com.dradavex.miraplace.extensions.tryToDelete
import com.dradavex.miraplace.extensions.writeAssetToFile
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.GeneralSecurityException
import java.security.interfaces.RSAPublicKey

fun Any.encryptToGravitasRequest(context: Context): EncryptedGravitasRequest? {
    val originalRequestString = Gson().toJson(this)
    val encoded: String

    try {
        encoded = URLEncoder.encode(originalRequestString, "UTF-8")
    } catch (e: UnsupportedEncodingException) {
        e.logDebug()
        return null
    }
    val publicKey: RSAPublicKey
    try {
        val tempKeyFile = context.generateTempFile("temp_pem", "")
        context.writeAssetToFile("mira_public_key.pem", tempKeyFile)
        publicKey = RSA.getPublicKey(tempKeyFile)
        tempKeyFile.tryToDelete()
    } catch (e: IOException) {
        e.logDebug()
        return null
    } catch (e: GeneralSecurityException) {
        e.logDebug()
        return null
    }
    val request = EncryptedGravitasRequest()
    try {
        // Any exception from encryption gives null, rather than a request with no cipherData.
        request.cipherData = RSA.encrypt(encoded, publicKey)
    }catch (e: Exception){
        e.logDebug()
        return null
    }

    return request
}
