package com.raldetia.your.util.crypto

import com.raldetia.your.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESUtil {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /** A fresh random 128-bit key. */
    fun getKey(): ByteArray = KeyGenerator.getInstance("AES").apply { init(128) }.generateKey().encoded

    /**
     * Base64 of a random 16-byte IV followed by the ciphertext of the UTF-8 text.
     */
    fun encrypt(text: String, key: ByteArray?): String {
        // A fresh IV each call, so equal texts encrypt differently. A reader takes the first 16
        // bytes as the IV.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The key must be 16, 24 or 32 bytes; a null key makes SecretKeySpec throw
        // IllegalArgumentException.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.encode(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }
}
