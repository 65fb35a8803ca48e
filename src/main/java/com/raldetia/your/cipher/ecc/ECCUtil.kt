/*
 * Encrypts and decrypts byte arrays with ECIES, taking keys as Base64 text: encrypt parses an
 * X.509-encoded public key, and decrypt parses a PKCS#8-encoded private key, both through a
 * KeyFactory for the ECCEnum.ALGORITHM algorithm. Each call builds its own KeyFactory and Cipher,
 * so calls share no state. test runs a round trip with a pair from GenerateKey, passing the output
 * of encrypt straight into decrypt.
 */
package com.raldetia.your.cipher.ecc

import com.raldetia.your.util.Base64
import java.nio.charset.Charset
import java.security.Security
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import javax.crypto.Cipher

object ECCUtil {
    fun decrypt(data: ByteArray?, privateKey: String?): ByteArray? {
        val keyBytes = Base64.decode(privateKey)
        val keySpec = java.security.spec.PKCS8EncodedKeySpec(keyBytes)
        val kf = java.security.KeyFactory.getInstance(ECCEnum.ALGORITHM.value)
        val cipherPrivateKey = kf.generatePrivate(keySpec) as ECPrivateKey
        // The "BC" provider must already be registered in Security, because nothing here installs
        // it; without it getProvider returns null and getInstance throws.
        val cipher = Cipher.getInstance("ECIES", Security.getProvider("BC"))
        cipher.init(Cipher.DECRYPT_MODE, cipherPrivateKey)
        return cipher.doFinal(data)
    }

    fun encrypt(data: ByteArray?, publicKey: String?): ByteArray? {
        val keyBytes = Base64.decode(publicKey)
        val keySpec = java.security.spec.X509EncodedKeySpec(keyBytes)
        val kf = java.security.KeyFactory.getInstance(ECCEnum.ALGORITHM.value)
        val cipherPublicKey = kf.generatePublic(keySpec) as ECPublicKey
        val cipher = Cipher.getInstance("ECIES", Security.getProvider("BC"))
        cipher.init(Cipher.ENCRYPT_MODE, cipherPublicKey)
        return cipher.doFinal(data)
    }

    fun test() {
        val map = GenerateKey.getGenerateKey()
        val privateKey = map[ECCEnum.PRIVATE_KEY.value]
        val publicKey = map[ECCEnum.PUBLIC_KEY.value]
        println("私钥：$privateKey")
        println("公钥：$publicKey")

        val data = "java ECC 加密、解密算法，如果写的有问题，请大家踊跃评论，谢谢！".toByteArray(Charset.forName("UTF-8"))

        val cipher = encrypt(data, publicKey)
        println("密文：${Base64.encode(cipher)}")
        val origin = decrypt(cipher, privateKey)
        println("原始文本：${String(origin!!)}")
    }
}
