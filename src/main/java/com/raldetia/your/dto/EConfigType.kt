package com.raldetia.your.dto

/**
 * Kinds of server a VmessBean holds; value is what AngConfig stores in configType.
 */
enum class EConfigType(val value: Int) {
    VMESS(1),
    CUSTOM(2),
    SHADOWSOCKS(3),
    SOCKS(4),
    TROJAN(6),
    ONECLICKPLUS(100);

    companion object {
        /**
         * Throws NoSuchElementException for a value no kind has, such as 5.
         */
        fun fromInt(value: Int): EConfigType = values().first { it.value == value }
    }
}
