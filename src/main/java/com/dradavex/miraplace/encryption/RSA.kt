/*
 * Encrypts text with an RSA public key loaded from a PEM file. getPublicKey reads the file line by
 * line, strips the PEM header and footer, Base64-decodes the body and builds an X.509 public key.
 * encrypt then splits the text into blocks, encrypts each block separately with OAEP padding, and
 * returns one Base64 string per block.
 */
package com.dradavex.miraplace.encryption

import android.util.Base64
import com.dradavex.miraplace.extensions.splitBy
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSA {
    fun encrypt(plain: String, rsaPublicKey: RSAPublicKey): List<String> {
        // doFinal throws if a block's UTF-8 byte length exceeds the OAEP limit for the key size,
        // so the block length must stay small enough.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey)
        val blocks = plain.splitBy(200) // Encrypt in blocks of at most 200 characters
        val result = mutableListOf<String>()
        blocks.forEach { eachPlain ->
            result.add(Base64.encodeToString(cipher.doFinal(eachPlain.toByteArray(charset("UTF-8"))), Base64.DEFAULT).replace("\n".toRegex(), ""))
        }
        return result
    }

    private fun getKey(file: File): String {

        val builder = StringBuilder()
        val reader = BufferedReader(FileReader(file))

        var line = reader.readLine()
        while (line != null) {
            // Each line is rejoined with "\n" so the header match below, which includes the
            // newline, finds the header.
            builder.append(line).append("\n")
            line = reader.readLine()
        }
        reader.close()
        return builder.toString()
    }

    fun getPublicKey(file: File): RSAPublicKey {
        return getPublicKeyFromString(getKey(file))
    }

    private fun getPublicKeyFromString(key: String): RSAPublicKey {
        val publicKeyPEM: String = key
            .replace("-----BEGIN PUBLIC KEY-----\n", "", false)
            .replace("-----END PUBLIC KEY-----", "", false)
        // The footer's trailing newline and the line breaks inside the body are left in the string
        // passed to the decoder.
        val encoded: ByteArray = Base64.decode(publicKeyPEM, Base64.DEFAULT)
        val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
        val keySpec = X509EncodedKeySpec(encoded)
        // The cast fails if the file holds a non-RSA key.
        return keyFactory.generatePublic(keySpec) as RSAPublicKey
    }
}
