/*
 * Creates a new 256-bit key pair for ECCEnum.ALGORITHM and returns both keys as Base64 text in a
 * map keyed by the ECCEnum.PRIVATE_KEY and PUBLIC_KEY values, in the PKCS#8 and X.509 encodings
 * that ECCUtil.decrypt and encrypt parse.
 */
package com.raldetia.your.cipher.ecc

import com.raldetia.your.util.Base64
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

object GenerateKey {
    fun getGenerateKey(): MutableMap<String, String> {
        val keyPairGen = KeyPairGenerator.getInstance(ECCEnum.ALGORITHM.value)
        keyPairGen.initialize(256, SecureRandom())
        val keyPair = keyPairGen.generateKeyPair()
        val publicKey = keyPair.public as ECPublicKey
        val privateKey = keyPair.private as ECPrivateKey
        val map = HashMap<String, String>()
        map[ECCEnum.PRIVATE_KEY.value] = Base64.encode(privateKey.encoded)
        map[ECCEnum.PUBLIC_KEY.value] = Base64.encode(publicKey.encoded)
        return map
    }
}
