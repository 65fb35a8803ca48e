package com.raldetia.your.util

/**
 * Standard Base64 without line breaks; null goes in, an empty result comes out.
 */
object Base64 {
    /**
     * Null and an empty array both give "".
     */
    fun encode(data: ByteArray?): String =
        if (data == null) "" else android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)

    /**
     * Malformed text makes the platform decoder throw IllegalArgumentException; null gives an
     * empty array.
     */
    fun decode(text: String?): ByteArray =
        if (text == null) ByteArray(0) else android.util.Base64.decode(text, android.util.Base64.NO_WRAP)
}
