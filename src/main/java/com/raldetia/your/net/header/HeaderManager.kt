/*
 * Builds the common HTTP headers for requests: a User-Agent computed once and cached, a UA-INFO
 * JSON string rebuilt on each call with a fresh timestamp and encrypted device data, and a locale
 * tag. get() is the entry point and reads the context and locale from AngApplication.
 */
package com.raldetia.your.net.header

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import com.raldetia.your.AngApplication
import com.raldetia.your.util.MiscUtils
import com.raldetia.your.util.UtilException
import com.raldetia.your.util.crypto.AESUtil

/**
 * Http 公共头部键值对
 */
object HeaderManager {
    /**
     * 缓存的 User-Agent Header
     */
    private var sUserAgentHeader: Header? = null

    private fun getUserAgent(context: Context): String {
        val systemAgent = System.getProperty("http.agent")
        // 版本名，去掉 "-" 之后的后缀
        var appVersionName = ""
        try {
            // Keeps only the part before the first hyphen, so "2.1.0-beta" becomes "2.1.0"; on
            // failure the version segment stays empty.
            appVersionName = MiscUtils.getApplicationVersionName(context).split("-")[0]
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: UtilException) {
            e.printStackTrace()
        }
        // Falls back to the release build type when the lookup fails.
        var buildType = MiscUtils.BUILD_TYPE_RELEASE
        try {
            buildType = MiscUtils.getBuildType(context)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: UtilException) {
            e.printStackTrace()
        }
        // The result has the form "<system agent> name/product/version/buildType/source",
        // optionally followed by "/keyword".
        var ua = "$systemAgent ${MiscUtils.getApplicationName(context)}/${MiscUtils.getProductName(
            context
        )}/$appVersionName/$buildType/${MiscUtils.getSource(context)}"
        val keyWord: String = MiscUtils.getKeyWord()
        if (!TextUtils.isEmpty(keyWord)) {
            ua += "/$keyWord"
        }
        return ua
    }

    /**
     * The context is read only on the first call that builds the header; later calls return the
     * cached header whatever context is passed.
     */
    fun generateUserAgentHeader(context: Context): Header {
        if (sUserAgentHeader == null) {
            // 双重检查，只生成一次
            synchronized(this) {
                if (sUserAgentHeader == null) {
                    sUserAgentHeader = Header("User-Agent", getUserAgent(context))
                }
            }
        }
        return sUserAgentHeader!!
    }

    /**
     * 返回请求需要携带的公共头部
     */
    fun get(): Array<Header> {
        // UA-INFO is regenerated on each call, unlike the cached User-Agent; lang joins language
        // and country, so zh and CN give zh_CN.
        return arrayOf(
            generateUserAgentHeader(AngApplication.CONTEXT),
            Header("UA-INFO", getUaInfoString()),
            Header(
                "lang", AngApplication.CURRENT_LOCALE.language + "_" + AngApplication.CURRENT_LOCALE.country
            )
        )
    }

    /**
     * 每次调用都重新生成（包含当前时间戳）
     * @param fakeDeviceId 测试用的 deviceId，不为 null 时优先使用
     */
    fun getUaInfoString(fakeDeviceId: String? = null): String {
        val context = AngApplication.CONTEXT
        val baseHeaderMap: MutableMap<String, Any> = HashMap()
        baseHeaderMap["O-B"] = MiscUtils.getBuildVersion(context)
        baseHeaderMap["O-T"] = "Android"
        baseHeaderMap["O-V"] = MiscUtils.getApplicationVersionNameWithoutSuffix(context)
        val encryptedDataMap: MutableMap<String, String> = HashMap()
        val deviceId: String = fakeDeviceId ?: MiscUtils.getDeviceId(AngApplication.CONTEXT)
        // The plaintext is hand-built JSON holding the device id, the current millisecond
        // timestamp as st, and two device identifiers joined by '|' as e.
        val baseEncodeString = "{\"u\":\"$deviceId\",\"st\":${System.currentTimeMillis()},\"e\":\"" +
                MiscUtils.getDeviceIdFrom(AngApplication.CONTEXT) +
                '|' + MiscUtils.deviceUuidStoreToSdCard(AngApplication.CONTEXT) +
                "\"}"
        encryptedDataMap["rdata"] =
            AESUtil.encrypt(baseEncodeString, AngApplication.getCachedRawAesKey())
        // A missing cached encrypted key yields an empty rkey rather than a failure.
        encryptedDataMap["rkey"] = AngApplication.getCachedEncryptedAesKey() ?: ""
        baseHeaderMap["O-D"] = encryptedDataMap
        // O-D holds the encrypted map as a nested object; the key order in the output follows
        // HashMap iteration.
        return AngApplication.GSON.toJson(baseHeaderMap)
    }
}
