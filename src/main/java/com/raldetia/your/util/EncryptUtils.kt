/*
 * Round-trips text through DES in CBC mode with PKCS5 padding: encryptDES turns UTF-8 text into
 * Base64 ciphertext, and decryptDES reverses it with the same key string.
 */
package com.raldetia.your.util

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptUtils {
    // The key bytes also serve as the CBC initialization vector.
    @Throws(Exception::class)
    fun decryptDES(decodeString: String, decodeKey: String): String {
        // The IV must be exactly 8 bytes, the DES block size, or init throws.
        val ivSpec = IvParameterSpec(decodeKey.toByteArray())
        val skeySpec = SecretKeySpec(decodeKey.toByteArray(), "DES")
        val cipher: Cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)

        // doFinal removes the PKCS5 padding and throws if that padding is malformed.
        val byteArray = cipher.doFinal(Base64.decode(decodeString, Base64.NO_WRAP))
        return String(byteArray)
    }

    @Throws(Exception::class)
    fun encryptDES(encryptString: String, encryptKey: String): String {
        val cipher: Cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val keyBytes = encryptKey.toByteArray(Charset.forName("UTF-8"))
        // DESKeySpec uses only the first 8 key bytes and throws if fewer are given.
        val dks = DESKeySpec(keyBytes)
        val keyFactory = SecretKeyFactory.getInstance("DES")

        val key = keyFactory.generateSecret(dks)

        val ivSpec = IvParameterSpec(encryptKey.toByteArray())

        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec
        )
        val doFinal =
            cipher.doFinal(encryptString.toByteArray(Charset.forName("UTF-8")))
        // NO_WRAP keeps the output on one line, matching the flag decryptDES decodes with.
        return Base64.encodeToString(doFinal, Base64.NO_WRAP)
    }
}
