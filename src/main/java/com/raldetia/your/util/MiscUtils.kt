/*
 * Gathers app and device facts behind one object: package name, version code and name, a build
 * type read from the version-name suffix, device ids from DeviceUuidFactory, system properties via
 * getprop, and URL encoding. Build type, keyword and source are computed once and kept in mutable
 * fields, so later calls reuse the first non-empty value. The isAlpha, isBeta, isDevelop and
 * isRelease checks all go through getBuildType and swallow its exceptions, returning a fixed
 * default instead.
 */
package com.raldetia.your.util

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import com.raldetia.your.AngApplication
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder

object MiscUtils {
    /**
     * Possible results of getBuildType; the is-checks compare against these by string equality.
     */
    val BUILD_TYPE_DEVELOP = "dev"
    val BUILD_TYPE_ALPHA = "alpha"
    val BUILD_TYPE_BETA = "beta"
    val BUILD_TYPE_RELEASE = "release"

    /**
     * Returned as is by getApplicationName and getProductName, which ignore their context
     * argument, so assigning these changes what those methods report.
     */
    var APP_NAME = "OneClick"
    var PRODUCT_NAME = "default"


    /**
     * Cache for getBuildType; empty means not yet computed.
     */
    var sBuildType = ""

    /**
     * Caches for getSource and getKeyWord, filled from AngApplication.CONTEXT; while a value stays
     * empty it is fetched again on each call.
     */
    var sSourceWithPrefix = ""
    var sKw = ""

    fun getKeyWord(): String {
        if (TextUtils.isEmpty(sKw)) {
            sKw = AngApplication.CONTEXT.rawKeyWord
        }
        return sKw
    }

    /**
     * Returns null rather than throwing when encoding fails, for instance on an unknown charset
     * name; the public overload always passes UTF-8.
     */
    private fun urlEncode(input: String, charset: String): String? {
        return try {
            URLEncoder.encode(input, charset)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun deviceUuidStoreToSdCard(context: Context): Boolean {
        return DeviceUuidFactory.getInstance(context).deviceUuidStoreToSdCard()
    }

    @Throws(UtilException::class)
    fun getApplicationId(context: Context?): String {
        if (context == null) {
            throw UtilException("context cannot be null", null)
        }
        return context.packageName
    }

    fun getApplicationName(context: Context): String {
        return APP_NAME
    }

    @Throws(PackageManager.NameNotFoundException::class, UtilException::class)
    fun getApplicationVersionCode(context: Context?): Int {
        if (context == null) {
            throw UtilException("context cannot be null", null)
        }
        val packageManager = context.packageManager
        // A null PackageInfo is turned into UtilException, so callers handle the same exception
        // type as for a null context.
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            ?: throw UtilException("PackageInfo is null", null)
        return packageInfo.versionCode
    }

    @Throws(PackageManager.NameNotFoundException::class, UtilException::class)
    fun getApplicationVersionName(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            ?: throw UtilException("PackageInfo is null", null)
        // A null versionName maps to an empty string, which getBuildType then treats as release
        // because it has no dash.
        return if (packageInfo.versionName == null) "" else packageInfo.versionName
    }

    @Throws(PackageManager.NameNotFoundException::class, UtilException::class)
    fun getApplicationVersionNameWithoutSuffix(context: Context): String {
        val name = getApplicationVersionName(context)
        // Keeps only the text before the first dash. For example, "1.4.2-beta" becomes "1.4.2" and
        // "2.0" stays "2.0", and an empty name stays empty.
        val args = name.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // getOrElse covers the empty array left when the name is empty, since dropLastWhile
        // removes the single empty piece; a name such as "-beta" yields "".
        return args.getOrElse(0) { "" }
    }

    @Throws(PackageManager.NameNotFoundException::class, UtilException::class)
    fun getBuildType(context: Context): String {
        // Computed only on the first call; later calls return the cached value whatever context
        // they pass.
        if (TextUtils.isEmpty(sBuildType)) {
            sBuildType = BUILD_TYPE_RELEASE

            // Lowercased so that "1.0-Beta" matches the "-b" test below.
            val name = getApplicationVersionName(context).lowercase()

            // Order of checks decides: no dash or any "-r" gives release, then "-d", "-a", "-b".
            // For example "2.3.0-Beta1" becomes "2.3.0-beta1", has a dash but no "-r", "-d" or
            // "-a", so it is beta; "1.0-dev-alpha" is develop because "-d" is tested first;
            // "1.0-x" matches nothing and keeps the release value set above.
            if (!name.contains("-") || name.contains("-r")) {
                sBuildType = BUILD_TYPE_RELEASE
            } else if (name.contains("-d")) {
                sBuildType = BUILD_TYPE_DEVELOP
            } else if (name.contains("-a")) {
                sBuildType = BUILD_TYPE_ALPHA
            } else if (name.contains("-b")) {
                sBuildType = BUILD_TYPE_BETA
            }
        }
        return sBuildType
    }

    @Throws(PackageManager.NameNotFoundException::class, UtilException::class)
    fun getBuildVersion(context: Context): String {
        // Version code as a decimal string, e.g. 42 gives "42".
        return getApplicationVersionCode(context).toString()
    }

    fun getDID(context: Context): String {
        // Returns the fixed text "did" whatever the context.
        return "did"
    }

    fun getDeviceId(context: Context): String {
        // Stays empty if the UUID lookup throws NullPointerException or UnsatisfiedLinkError;
        // other exceptions pass through to the caller.
        var deviceId = ""
        try {
            deviceId = DeviceUuidFactory.getInstance(context).getDeviceUuid().toString()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
        }
        return deviceId
    }

    fun getDeviceIdFrom(context: Context): String {
        return DeviceUuidFactory.getInstance(context).getDeviceUuidFrom()
    }

    fun getProductName(context: Context): String {
        return PRODUCT_NAME
    }

    fun getSource(context: Context): String {
        if (TextUtils.isEmpty(sSourceWithPrefix)) {
            sSourceWithPrefix = AngApplication.CONTEXT.rawSource
        }
        return sSourceWithPrefix
    }

    @Throws(IOException::class, UtilException::class)
    fun getSystemProperty(propName: String?): String {
        // Null or empty names are rejected before any process is started.
        if (propName == null || propName == "") {
            throw UtilException("propName can not be NULL or EMPTY string", null)
        }
        var br: BufferedReader? = null
        return try {
            // Runs the getprop shell command and returns the first line of its output; any failure
            // while starting or reading is rethrown as UtilException.
            val p = Runtime.getRuntime().exec("getprop $propName")
            br = BufferedReader(InputStreamReader(p.inputStream), 1024)
            val line = br.readLine()
            br.close()
            return line
        } catch (e: Exception) {
            throw UtilException("unknow exception", null)
        } finally {
            br?.close()
        }
    }

    fun isAlpha(context: Context): Boolean {
        // Any exception from getBuildType is printed and the answer is false; isBeta and isDevelop
        // follow the same pattern.
        var ret = false
        try {
            ret = (getBuildType(context) == BUILD_TYPE_ALPHA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: UtilException) {
            e.printStackTrace()
        }
        return ret
    }

    fun isBeta(context: Context): Boolean {
        var ret = false
        try {
            ret = (getBuildType(context) == BUILD_TYPE_BETA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: UtilException) {
            e.printStackTrace()
        }
        return ret
    }

    @Throws(UtilException::class, PackageManager.NameNotFoundException::class)
    fun isDebuggable(context: Context): Boolean {
        // True when the package name ends in ".debug" or the version name ends in "-alpha"; a
        // version "1.2-alpha1" fails the second test even though getBuildType calls it alpha.
        return getApplicationId(context).endsWith(".debug")
                || getApplicationVersionName(context).endsWith("-alpha")
    }

    fun isDevelop(context: Context): Boolean {
        var ret = false
        try {
            ret = (getBuildType(context) == BUILD_TYPE_DEVELOP)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: UtilException) {
            e.printStackTrace()
        }
        return ret
    }

    fun isRelease(context: Context): Boolean {
        // Unlike the other checks this one starts at true, so a failure to read the version counts
        // as release.
        var ret = true
        try {
            ret = (getBuildType(context) == BUILD_TYPE_RELEASE)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: UtilException) {
            e.printStackTrace()
        }
        return ret
    }

    fun urlEncode(input: String): String? {
        return urlEncode(input, "UTF-8")
    }
}
