package com.raldetia.your.util.crypto

import java.security.MessageDigest

object MD5Encrypter {
    /** Lower-case hex MD5 of the UTF-8 text. */
    fun encrypt(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
