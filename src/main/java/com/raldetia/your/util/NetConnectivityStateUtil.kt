/*
 * Reports the current connection kind as a NetState by reading the active NetworkInfo from
 * ConnectivityManager. One instance, created lazily by getInstance, holds the ConnectivityManager;
 * getNetType maps Wi-Fi to NET_WIFI, mobile to a generation through getNetworkClass, other types
 * to NET_OTHER, and a missing or unavailable network to NET_NONE. The isConnected extension builds
 * on that result.
 */
package com.raldetia.your.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.raldetia.your.log.L

/**
 * 通过判断网络连接的类型来返回网络的状态
 *
 */
class NetConnectivityStateUtil private constructor(context: Context) {
    companion object {
        /**
         * The first context passed creates the shared instance; contexts passed on later calls are
         * ignored.
         */
        fun getInstance(context: Context): NetConnectivityStateUtil {
            if (sInstance == null) {
                sInstance = NetConnectivityStateUtil(context)
            }
            return sInstance!!
        }

        private var sInstance: NetConnectivityStateUtil? = null

        /**
         * Maps a telephony subtype to a generation; codes not listed, such as
         * NETWORK_TYPE_UNKNOWN, fall to NET_2G.
         */
        private fun getNetworkClass(subType: Int): NetState {
            return when (subType) {
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_GSM -> NetState.NET_2G
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_TD_SCDMA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_UMTS -> NetState.NET_3G
                TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyManager.NETWORK_TYPE_IWLAN -> NetState.NET_4G
                TelephonyManager.NETWORK_TYPE_NR -> NetState.NET_5G
                else -> NetState.NET_2G
            }
        }
    }

    private val mManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * @return NetState,such as NET_WIFI NET_2G  NET_3G  NET_4G
     */
    fun getNetType(): NetState {
        var netType = NetState.NET_NONE
        mManager.let {
            var info: NetworkInfo? = null
            // A NullPointerException here is logged and leaves info null, so the result is
            // NET_NONE.
            try {
                info = mManager.activeNetworkInfo
            } catch (e: NullPointerException) {
                e.printStackTrace()
                L.error(e)
            }
            info?.let {
                // An unavailable network keeps NET_NONE.
                if (!it.isAvailable) {
                    return@let
                }
                // For example a mobile network with subtype NETWORK_TYPE_LTE gives NET_4G, and an
                // ethernet type gives NET_OTHER.
                netType = when (it.type) {
                    ConnectivityManager.TYPE_MOBILE -> getNetworkClass(it.subtype)
                    ConnectivityManager.TYPE_WIFI -> NetState.NET_WIFI
                    else -> NetState.NET_OTHER
                }
            }
        }
        return netType
    }

}

/**
 * Every state except NET_NONE counts as connected, NET_OTHER included.
 */
fun NetState.isConnected(): Boolean {
    return this != NetState.NET_NONE
}
