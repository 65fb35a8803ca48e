/*
 * Checks the crypto helpers with round trips. An ECC key pair from GenerateKey, read by ECCEnum
 * values, must encrypt UTF-8 text to something different and decrypt it back, once the
 * BouncyCastle provider is registered. DES with an eight-character key must also decrypt to the
 * original text. MD5Encrypter must turn "hello" into the fixed lowercase hex string given.
 */
package com.raldetia.your

import com.raldetia.your.cipher.ecc.ECCEnum
import com.raldetia.your.cipher.ecc.ECCUtil
import com.raldetia.your.cipher.ecc.GenerateKey
import com.raldetia.your.util.EncryptUtils
import com.raldetia.your.util.crypto.MD5Encrypter
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CryptoTest : RobolectricTest() {
    @Test
    fun eccRoundTripWithTheBouncyCastleProvider() {
        Security.addProvider(BouncyCastleProvider())
        val keys = GenerateKey.getGenerateKey()
        val text = "ECC 加密".toByteArray()
        val cipher = ECCUtil.encrypt(text, keys[ECCEnum.PUBLIC_KEY.value])!!
        assertNotEquals(String(text), String(cipher))
        assertEquals("ECC 加密", String(ECCUtil.decrypt(cipher, keys[ECCEnum.PRIVATE_KEY.value])!!))
    }

    @Test
    fun desRoundTripAndMd5() {
        val encrypted = EncryptUtils.encryptDES("hello 世界", "12345678")
        assertEquals("hello 世界", EncryptUtils.decryptDES(encrypted, "12345678"))
        assertEquals("5d41402abc4b2a76b9719d911017c592", MD5Encrypter.encrypt("hello"))
    }
}
