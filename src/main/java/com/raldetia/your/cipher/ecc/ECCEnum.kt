package com.raldetia.your.cipher.ecc

/**
 * The key algorithm, and the map keys under which GenerateKey returns the two keys.
 */
enum class ECCEnum(val value: String) {
    /**
     * The standard Java name for elliptic-curve keys.
     */
    ALGORITHM("EC"),
    PRIVATE_KEY("ECCPrivateKey"),
    PUBLIC_KEY("ECCPublicKey")
}
