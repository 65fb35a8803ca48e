package com.raldetia.your.util.crypto

import com.raldetia.your.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSAUtil {
    /**
     * Encrypts with a Base64 X.509 public key (RSA/ECB/PKCS1Padding); the result is Base64.
     */
    fun encrypt(data: ByteArray?, base64PublicKey: String): String {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // PKCS#1 padding limits data to the key size in bytes minus 11, e.g. 245 bytes for a
        // 2048-bit key; longer data throws.
        return Base64.encode(cipher.doFinal(data))
    }
}
