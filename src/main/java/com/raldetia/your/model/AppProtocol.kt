/*
 * Wraps one URI string and exposes its host, scheme and decoded query parameters. The string is
 * parsed into a java.net.URI once at construction. Host and scheme are read from it on first
 * access and cached. The query is split into a key/value map the first time any parameter method
 * runs, and later calls reuse that cached map.
 */
package com.raldetia.your.model

import com.raldetia.your.log.L
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLDecoder
import java.util.HashMap

class AppProtocol(val raw: String) {

    private var mUri: URI?
    private var mParams: Map<String, String>? = null

    private var mHost: String? = null

    private var mScheme: String? = null

    val host: String?
        get() {
            if (mHost == null && mUri != null) {
                mHost = mUri!!.host
            }
            return mHost
        }

    val scheme: String?
        get() {
            if (mScheme == null && mUri != null) {
                mScheme = mUri!!.scheme
            }
            return mScheme
        }


    init {
        // URI.create throws IllegalArgumentException for a string that is not valid URI syntax, so
        // a malformed raw value fails construction instead of yielding an empty protocol.
        mUri = URI.create(raw)
    }

    /**
     * Every parameter accessor calls this first; after the first call mParams is never null,
     * because parseParam returns an empty map rather than null when there is no query.
     */
    private fun readParams(): Map<String, String>? {
        if (mParams == null) {
            mParams = parseParam(mUri)
        }

        return mParams
    }


    fun getParamExcept(vararg keys: String): Map<String, String> {
        readParams()
        val map = HashMap<String, String>()
        mParams?.let {
            val iterator = it.iterator()
            while (iterator.hasNext()) {
                val (key, value) = iterator.next()
                if (!keys.contains(key)) {
                    map[key] = value
                }
            }
        }
        return map
    }

    fun getParam(name: String): String? {
        readParams()
        return mParams?.get(name)
    }

    val param: Map<String, String>?
        get() {
            readParams()
            return mParams
        }

    fun hasParams(): Boolean {
        readParams()
        // True only when at least one pair was parsed; a URI with no query or an empty query gives
        // false.
        return !(mParams == null || mParams!!.size == 0)
    }


    override fun toString(): String {
        return mUri?.toString() ?: ""
    }

    companion object {
        const val CALLBACK = "callback"

        /**
         * Splits the still-encoded rawQuery, so an encoded "%26" inside a value does not start a
         * new pair; each value is decoded after the split, while keys are left undecoded.
         */
        private fun parseParam(uri: URI?): Map<String, String> {
            uri?.rawQuery?.let { query ->
                if (query != "") {
                    // dropLastWhile removes only trailing empty pieces, so "a=1&" yields a single
                    // pair.
                    val params = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                    val map = HashMap<String, String>()
                    params.forEach {
                        // Split at the first "=" only, so "k=x=y" yields the value "x=y" and a
                        // Base64 value keeps its padding.
                        val kv = it.split("=", limit = 2)
                        val value: String = if (kv.size >= 2) {
                            try {
                                // Turns "+" into a space and %XX escapes into UTF-8 characters; a
                                // malformed escape makes decode throw IllegalArgumentException to
                                // the caller.
                                URLDecoder.decode(kv[1], "UTF-8")
                            } catch (e: UnsupportedEncodingException) {
                                L.error(e)
                                kv[1]
                            }
                        } else {
                            ""
                        }
                        // A repeated key overwrites the earlier one, so "a=1&b&a=2" ends as {a=2,
                        // b=""}.
                        map[kv[0]] = value
                    }
                    return map
                }
            }
            return HashMap()
        }
    }
}
