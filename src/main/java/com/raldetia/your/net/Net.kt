/*
 * Picks the API and H5 base URLs for the running build flavour and writes a UA-INFO cookie into
 * the WebView cookie store. ACTION is created once, when Net is first touched. HELPER.get and
 * getH5Host test AngApplication.CONTEXT through MiscUtils in a fixed order, and getCurrentDomain
 * is derived from get.
 */
package com.raldetia.your.net

import android.text.TextUtils
import android.webkit.CookieManager
import com.raldetia.your.AngApplication
import com.raldetia.your.log.L
import com.raldetia.your.net.header.HeaderManager
import com.raldetia.your.net.retrofit.RetrofitUtil
import com.raldetia.your.util.MiscUtils
import java.net.HttpCookie
import java.net.URLEncoder

object Net {

    val ACTION: Action = RetrofitUtil.createService(Action::class.java)

    object HELPER {
        const val HTTPS_PREFIX = "https://"
        private const val HOST_APP_ALPHA = "t.appserver.example"
        private const val HOST_H5_ALPHA = "tm.appserver.example"
        private const val HOST_APP_BETA = "t.appserver.example"
        private const val HOST_H5_BETA = "tm.appserver.example"
        private const val HOST_APP_DEVELOP = "t.appserver.example"
        private const val HOST_H5_DEVELOP = "tm.appserver.example"
        const val RELEASE_DOMAIN = "appserver.example"
        private const val HOST_APP_ONLINE = "a.$RELEASE_DOMAIN"
        private const val HOST_H5_ONLINE = "am.$RELEASE_DOMAIN"
        private const val ON_LINE_PREFIX = "a"
        private const val TEST_ENC_ONE_PREFIX = "t"
        private const val POINT = "."
        const val API_URL_PROPERTY = "your.api.url"

        // The first matching check wins, so a build that reports both develop and alpha uses the
        // develop host, and a build that matches none falls back to the release host. The develop,
        // alpha and beta hosts are the same string here.
        fun get(): String {
            // The system property "your.api.url" (unset in the app) points the API at another server.
            System.getProperty(API_URL_PROPERTY)?.let { return it }
            return when {
                MiscUtils.isDevelop(AngApplication.CONTEXT) -> {
                    HTTPS_PREFIX + HOST_APP_DEVELOP
                }
                MiscUtils.isAlpha(AngApplication.CONTEXT) -> {
                    HTTPS_PREFIX + HOST_APP_ALPHA
                }
                MiscUtils.isBeta(AngApplication.CONTEXT) -> {
                    HTTPS_PREFIX + HOST_APP_BETA
                }
                MiscUtils.isRelease(AngApplication.CONTEXT) -> {
                    HTTPS_PREFIX + HOST_APP_ONLINE
                }
                else -> HTTPS_PREFIX + HOST_APP_ONLINE
            }
        }

        // Mirrors get for the H5 hosts but has no system-property override, so a custom API URL
        // does not move the H5 host.
        fun getH5Host(): String {
            return when {
                MiscUtils.isDevelop(AngApplication.CONTEXT) -> {
                    HTTPS_PREFIX + HOST_H5_DEVELOP
                }
                MiscUtils.isAlpha(AngApplication.CONTEXT) -> {
                    HTTPS_PREFIX + HOST_H5_ALPHA
                }
                MiscUtils.isBeta(AngApplication.CONTEXT) -> {
                    HTTPS_PREFIX + HOST_H5_BETA
                }
                MiscUtils.isRelease(AngApplication.CONTEXT) -> {
                    HTTPS_PREFIX + HOST_H5_ONLINE
                }
                else -> HTTPS_PREFIX + HOST_H5_ONLINE
            }
        }

        fun getCurrentDomain(): String {
            return get().replace(HTTPS_PREFIX, "")
        }

        private fun getCookieDomain(): ArrayList<String> {
            return ArrayList<String>().apply { add(RELEASE_DOMAIN) }
        }

        // Cookies are always written for RELEASE_DOMAIN, whatever get returns. If building the
        // UA-INFO string throws, the error is logged and nothing is written.
        fun syncCookie() {
            val cookieDomains = getCookieDomain()
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            val cookieList = ArrayList<HttpCookie>()
            try {
                cookieList.add(HttpCookie("UA-INFO", URLEncoder.encode(HeaderManager.getUaInfoString())))
            } catch (e: Exception) {
                L.error(e)
            }
            for (cookie in cookieList) {
                if (!TextUtils.isEmpty(cookie.value)) {
                    // HttpCookie.toString may quote the value and mark attributes with ;$, so the
                    // quotes are dropped and those markers spaced out before Domain is appended.
                    val cookieStr = cookie.toString().replace("\"".toRegex(), "")
                            .replace(";\\$".toRegex(), " ; ")
                    for (domain in cookieDomains) {
                        val domainCookie = "$cookieStr; Domain=$domain"
                        cookieManager.setCookie(domain, domainCookie)
                    }
                }
            }
        }
    }
}
