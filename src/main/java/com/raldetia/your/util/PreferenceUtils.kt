/*
 * Reads and writes app settings as named keys in the application context's defaultDPreference
 * store, with each getter supplying a fallback when the key is unset. Ports and modes are kept as
 * strings and the LAN flag as a boolean. Custom routing lists are saved as one comma-joined string
 * under a key the caller chooses, and split back into a list on read, so writes and reads must use
 * the same tag.
 */
package com.raldetia.your.util

import com.raldetia.your.AngApplication

object PreferenceUtils {

    /**
     * 语言模式
     * 默认为auto
     */
    fun getLanguageMode(): String {
        return AngApplication.CONTEXT.defaultDPreference.getPrefString("pref_language", "auto")
    }

    /**
     * 设置语言模式
     */
    fun setLanguageMode(mode: String?) {
        // A null mode is ignored, leaving the stored value unchanged.
        mode?.let { AngApplication.CONTEXT.defaultDPreference.setPrefString("pref_language", it) }
    }

    /**
     * 路由模式
     * 默认为3
     */
    fun getRoutingMode(): String {
        return AngApplication.CONTEXT.defaultDPreference.getPrefString("pref_routing_mode", "3")
    }

    /**
     * 设置路由模式
     */
    fun setRoutingMode(mode: String?) {
        mode?.let { AngApplication.CONTEXT.defaultDPreference.setPrefString("pref_routing_mode", it) }
    }

    /**
     * 获取代理端口
     * 默认为10808
     */
    fun getSocksPort(): String {
        return AngApplication.CONTEXT.defaultDPreference.getPrefString("pref_socks_port", "10808")
    }

    /**
     * 设置代理端口
     */
    fun setSocksPort(port: String) {
        // The port is stored as given, with no range or number check.
        AngApplication.CONTEXT.defaultDPreference.setPrefString("pref_socks_port", port)
    }

    /**
     * 获取Http代理端口
     * 默认为10809
     */
    fun getHttpPort(): String {
        return AngApplication.CONTEXT.defaultDPreference.getPrefString("pref_http_port", "10809")
    }

    /**
     * 设置Http代理端口
     */
    fun setHttpPort(port: String) {
        AngApplication.CONTEXT.defaultDPreference.setPrefString("pref_http_port", port)
    }

    /**
     * 是否允许局域网连接
     * 默认禁止
     */
    fun getAllowLanConnect(): Boolean {
        return AngApplication.CONTEXT.defaultDPreference.getPrefBoolean("pref_proxy_sharing_enabled", false)
    }

    /**
     * 设置允许局域网连接
     */
    fun setAllowLanConnect(allow: Boolean) {
        AngApplication.CONTEXT.defaultDPreference.setPrefBoolean("pref_proxy_sharing_enabled", allow)
    }

    /**
     * 获取自定义域名即ip分流数据
     * tag为存储该数据所用的key
     */
    fun getCustomRouting(tag: String): ArrayList<String> {
        val data = AngApplication.CONTEXT.defaultDPreference.getPrefString(tag, "")

        val arrData = ArrayList<String>()
        if (!data.isNullOrEmpty()) {
            // Example: stored "a.com,\nb.com," is trimmed, loses the newline, and splits into
            // "a.com", "b.com" and "".
            val rules = data.trim().replace("\n","").split(",")
            for (it in rules) {
                // Both branches keep the entry; only blank pieces, such as the trailing "" above,
                // are dropped.
                if (Utils.isIpAddress(it) || it.startsWith("geoip:")) {
                    arrData.add(it)
                } else if (it.isNotBlank()) {
                    arrData.add(it)
                }
            }
        }
        return arrData
    }

    /**
     * 设置自定义域名或ip分流数据
     * tag为存储该数据所用的key
     */
    fun setCustomRouting(tag: String, dataList: ArrayList<String>) {
        if (dataList.isEmpty()) {
            AngApplication.CONTEXT.defaultDPreference.setPrefString(tag, "")
        } else {
            // An entry that contains a comma would come back as several entries on read.
            AngApplication.CONTEXT.defaultDPreference.setPrefString(tag, dataList.joinToString(","))
        }
    }
}
