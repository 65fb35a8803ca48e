/*
 * Seven constants naming connection kinds: none, Wi-Fi, 2G through 5G, other.
 */
package com.raldetia.your.util

enum class NetState {
    NET_NONE,
    NET_WIFI,
    NET_2G,
    NET_3G,
    NET_4G,
    NET_5G,
    NET_OTHER,
}
