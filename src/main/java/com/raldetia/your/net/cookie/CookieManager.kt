/*
 * Builds a JSON description of the app and device and hands it out URL-encoded for use as a cookie
 * value. Fields that do not change are gathered once into the shared sUserAgent, while DID and
 * screen size are rewritten on each getUaInfoCookie call. A separate map remembers the last value
 * for each cookie name, so a CookieChangeEvent is posted only when a value changes.
 */
package com.raldetia.your.net.cookie

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raldetia.your.util.MiscUtils
import com.raldetia.your.util.ScreenUtil
import com.raldetia.your.util.UtilException
import org.greenrobot.eventbus.EventBus
import java.net.URLEncoder

@Suppress("ALL")
object CookieManager {

    /**
     * UA使用JsonObject
     */
    @Volatile
    private var sUserAgent: JsonObject = JsonObject()

    private val mJsonParser: JsonParser by lazy {
        JsonParser()
    }

    private const val ERROR = "SystemError"

    /**
     * Double-checked: the second size test inside the lock stops two threads from both building
     * the static fields.
     */
    private fun generateUAHeader(context: Context) {
        if (sUserAgent.size() == 0) {
            synchronized(this) {
                if (sUserAgent.size() == 0) {
                    val buildVersion = getAppBuild(context)
                    val presetDeviceId = MiscUtils.getDeviceId(context)
                    val presetSource = MiscUtils.getSource(context)
                    val userAgent = JsonObject()
                    userAgent.addProperty("PRODUCT", MiscUtils.getProductName(context))
                    userAgent.addProperty("SOURCE", presetSource)
                    userAgent.addProperty("KW", MiscUtils.getKeyWord())
                    userAgent.addProperty("APP-VER", getAppVer(context))
                    userAgent.addProperty("APP-BUILD", buildVersion)
                    userAgent.addProperty("BUILD-TYPE", getBuildType(context))
                    userAgent.addProperty("TERMINAL", "android")
                    userAgent.addProperty("OS-VER", Build.VERSION.RELEASE)
                    userAgent.addProperty("BRAND", Build.MANUFACTURER)
                    userAgent.addProperty("MODEL", Build.MODEL)
                    userAgent.addProperty("DENSITY", ScreenUtil.getDensity(context).toString())
                    userAgent.addProperty("DEVICE-ID", presetDeviceId)
                    sUserAgent = userAgent
                }
            }
        }
        // DID, WIDTH and HEIGHT are refreshed on every call, under getUaInfoCookie's lock. getDID
        // must return parseable JSON.
        sUserAgent.add("DID", mJsonParser.parse(MiscUtils.getDID(context)))
        sUserAgent.addProperty("WIDTH", ScreenUtil.screenWidth(context).toString())
        sUserAgent.addProperty("HEIGHT", ScreenUtil.screenHeight(context).toString())
        // These keys are written again only when absent, so existing values are kept.
        if (!sUserAgent.has("PRODUCT")) {
            sUserAgent.addProperty("PRODUCT", MiscUtils.getProductName(context))
        }
        if (!sUserAgent.has("APP-VER")) {
            sUserAgent.addProperty("APP-VER", getAppVer(context))
        }
        if (!sUserAgent.has("OS-VER")) {
            sUserAgent.addProperty("OS-VER", Build.VERSION.RELEASE)
        }
    }

    /**
     * A UtilException or NameNotFoundException becomes SystemError rather than escaping, and
     * getAppVer and getBuildType follow the same pattern.
     */
    private fun getAppBuild(context: Context): String {
        var appBuild: String
        try {
            appBuild = MiscUtils.getBuildVersion(context)
        } catch (e: UtilException) {
            appBuild = ERROR
            e.printStackTrace()
        } catch (e: PackageManager.NameNotFoundException) {
            appBuild = ERROR
            e.printStackTrace()
        }
        return appBuild
    }

    private fun getAppVer(context: Context): String {
        var appVer: String
        try {
            // Keeps the text before the first dash, so 1.4.0-beta becomes 1.4.0, and a name
            // without a dash stays whole.
            appVer = MiscUtils.getApplicationVersionName(context).split("-")[0]
        } catch (e: UtilException) {
            appVer = ERROR
            e.printStackTrace()
        } catch (e: PackageManager.NameNotFoundException) {
            appVer = ERROR
            e.printStackTrace()
        }
        return appVer
    }

    private fun getBuildType(context: Context): String {
        var buildType: String
        try {
            buildType = MiscUtils.getBuildType(context)
        } catch (e: UtilException) {
            buildType = ERROR
            e.printStackTrace()
        } catch (e: PackageManager.NameNotFoundException) {
            buildType = ERROR
            e.printStackTrace()
        }
        return buildType
    }

    private val sNameList: ArrayList<String> = ArrayList()
    /**
     * An empty name is ignored. The first value for a name always posts, because the map holds
     * null for it, and repeating the same value posts nothing.
     */
    private fun sendEvent(cookieName: String, cookieValue: String) {
        if(TextUtils.isEmpty(cookieName))return
        if (!TextUtils.equals(cookieValue,sCookieHashMap[cookieName])){
            sCookieHashMap[cookieName] = cookieValue
            EventBus.getDefault().post(CookieChangeEvent(cookieName,cookieValue))
        }
    }
    private val  sCookieHashMap = HashMap<String, String>()


    /**
     * Synchronized on the object, the same monitor generateUAHeader locks, so the per-call fields
     * are never written by two callers at once. The deep copy is serialized and URL-encoded, so
     * JSON quotes and braces are escaped for use in a cookie.
     */
    @Synchronized
    fun getUaInfoCookie(context: Context): String {
            generateUAHeader(context = context)
            val userAgent = sUserAgent.deepCopy()
            return URLEncoder.encode(userAgent.toString())
    }

}
