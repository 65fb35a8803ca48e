package com.raldetia.your.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.raldetia.your.service.V2RayProxyOnlyService

object Utils {
    private val IP_ADDRESS = Regex("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)(/\\d{1,2})?$")
    /**
     * Loose: any hex-and-colon text with at least one colon, e.g. "::1" or "fe80::1/64".
     */
    private val IPV6_ADDRESS = Regex("^[0-9a-fA-F:]*:[0-9a-fA-F:.]*(/\\d{1,3})?$")

    fun getClipboard(context: Context): String {
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        // Only the first item, coerced to text; an empty clipboard gives "".
        return if (clip == null || clip.itemCount == 0) "" else clip.getItemAt(0).coerceToText(context).toString()
    }

    fun setClipboard(context: Context, content: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(null, content))
    }

    /**
     * Starts the proxy service for the active server; false when none is active or its config
     * can't be built, and the service is then not started.
     */
    fun startVService(context: Context): Boolean {
        // getOrNull turns an index out of range into false rather than an exception.
        val server = AngConfigManager.configs.vmess.getOrNull(AngConfigManager.configs.index) ?: return false
        // The config is built here only as a check and is not handed to the service.
        if (V2rayConfigUtil.getV2rayConfig(server) == null) {
            return false
        }
        context.startService(Intent(context, V2RayProxyOnlyService::class.java))
        return true
    }

    fun stopVService(context: Context) {
        context.stopService(Intent(context, V2RayProxyOnlyService::class.java))
    }

    /** A duration in ms as "HH:mm:ss"; hours go past 24 rather than wrap. */
    fun parseTime(ms: Long): String {
        val seconds = ms / 1000
        // 3,723,000 ms gives "01:02:03"; 90,000,000 ms gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * A subscription body is Base64 (standard or URL-safe, padded or not) of the links; text that
     * is not Base64 is returned as it is.
     */
    fun decode(text: String): String {
        // All whitespace goes, so bodies wrapped over several lines still decode.
        val compact = text.trim().replace("\\s".toRegex(), "")
        return try {
            val flags = android.util.Base64.NO_WRAP or
                    // A '-' or '_' can only come from the URL-safe alphabet, so it selects that
                    // decoder.
                    if (compact.contains('-') || compact.contains('_')) android.util.Base64.URL_SAFE else 0
            String(android.util.Base64.decode(compact, flags), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            // The untrimmed input is returned. Only IllegalArgumentException is caught; other
            // bytes are decoded as UTF-8 as they are.
            text
        }
    }

    /** An IPv4 or IPv6 address, with an optional /prefix. */
    fun isIpAddress(value: String): Boolean = IP_ADDRESS.matches(value) || IPV6_ADDRESS.matches(value)

    fun openUri(context: Context, uriString: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
