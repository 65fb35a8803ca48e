/*
 * Keeps one AngConfig in memory; inject loads it and storeConfigFile writes it whole as JSON after
 * each change made here. inject must run before any other member, since app and configs are
 * lateinit. The active server is configs.index into configs.vmess; removals and batch imports work
 * it out again from the server object itself. Share links are written by shareLink and read back
 * by parseLink, which picks a parser by scheme.
 */
package com.raldetia.your.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.raldetia.your.AngApplication
import com.raldetia.your.R
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.dto.EConfigType
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns the servers and subscriptions (stored as JSON in the default DPreference) and the share
 * links: vmess:// (Base64 JSON), ss:// and socks:// (Base64 user info, then @host:port#remarks)
 * and trojan:// (password@host:port?sni=#remarks).
 */
object AngConfigManager {
    private const val PREF_ANG_CONFIG = "pref_ang_config"
    const val ONE_CLICK_PLUS_SUB_ID = "ONE_CLICK_PLUS_SUB_ID"

    private lateinit var app: AngApplication
    lateinit var configs: AngConfig
        private set
    /**
     * Kept in memory only and changed through setRunning; it is not stored, so it starts false in
     * every process.
     */
    private var running = false

    fun inject(app: AngApplication) {
        this.app = app
        val json = app.defaultDPreference.getPrefString(PREF_ANG_CONFIG, "")
        // A blank preference, or JSON that Gson turns into null, gives an empty config with no
        // active server.
        configs = (if (json.isBlank()) null else AngApplication.GSON.fromJson(json, AngConfig::class.java)) ?: AngConfig()
    }

    fun storeConfigFile() {
        app.defaultDPreference.setPrefString(PREF_ANG_CONFIG, AngApplication.GSON.toJson(configs))
    }

    fun isRunning() = running

    fun setRunning(running: Boolean) {
        this.running = running
    }

    /**
     * getOrNull makes index -1 or a stale index give null, and the curr* helpers then fall back to
     * "" or VMESS.
     */
    private fun current(): AngConfig.VmessBean? = configs.vmess.getOrNull(configs.index)

    fun currConfigName(): String = current()?.remarks ?: ""

    fun currConfigSubId(): String = current()?.subid ?: ""

    /**
     * Empty when the active server's subid matches no subscription.
     */
    fun currConfigSubName(): String = configs.subItem.firstOrNull { it.id == currConfigSubId() }?.remarks ?: ""

    fun currConfigType(): EConfigType = EConfigType.fromInt(current()?.configType ?: EConfigType.VMESS.value)

    fun setActiveServer(index: Int): Int {
        // An out-of-range index returns -1 and changes nothing; 0 means the server is selected and
        // stored.
        if (index !in configs.vmess.indices) return -1
        configs.index = index
        storeConfigFile()
        return 0
    }

    /** Adds the server (index -1) or replaces the one at index. */
    fun addServer(server: AngConfig.VmessBean, index: Int): Int {
        // Any index other than -1 must be in range. Replacing keeps every position, so
        // configs.index stays valid.
        if (index == -1) configs.vmess.add(server) else configs.vmess[index] = server
        storeConfigFile()
        return 0
    }

    fun removeServer(index: Int): Int = removeServers(listOf(index))

    /** The active index follows its server, or becomes -1 when that server goes. */
    fun removeServers(indexes: Collection<Int>): Int {
        // Every index is checked before any removal, so one bad index means nothing is removed.
        if (indexes.any { it !in configs.vmess.indices }) return -1
        val active = current()
        // distinct removes a repeated index only once, and descending order stops earlier removals
        // from shifting later ones. From a,b,c,d,e with [1, 3], removing 3 and then 1 leaves
        // a,c,e, while ascending order would take out b and then e.
        indexes.distinct().sortedDescending().forEach { configs.vmess.removeAt(it) }
        // VmessBean has no equals of its own, so indexOf finds the same object again; an active
        // server at 4 moves to 2 after removing 1 and 3.
        configs.index = configs.vmess.indexOf(active)
        storeConfigFile()
        return 0
    }

    fun share2Clipboard(index: Int): Int {
        // -1 when no server is at index or its kind has no link, as with CUSTOM.
        val link = configs.vmess.getOrNull(index)?.let { shareLink(it) } ?: return -1
        Utils.setClipboard(app, link)
        return 0
    }

    fun share2QRCode(index: Int): Bitmap? {
        val link = configs.vmess.getOrNull(index)?.let { shareLink(it) } ?: return null
        val size = 512
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size)
        // Pixels are in row-major order: entry i is column i % size and row i / size, so i = 1030
        // is column 6, row 2.
        val pixels = IntArray(size * size) { if (matrix.get(it % size, it / size)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /** Copies the whole proxy config of the server, as the core gets it. */
    fun shareFullContent2Clipboard(index: Int): Int {
        val config = configs.vmess.getOrNull(index)?.let { V2rayConfigUtil.getV2rayConfig(it) } ?: return -1
        Utils.setClipboard(app, config)
        return 0
    }

    /**
     * Adds the servers of the share links, one a line, and returns how many. With a subid they
     * replace that subscription's servers; the active server stays selected where the new list
     * holds it again (same address, port and remarks).
     */
    fun importBatchConfig(servers: String?, subid: String = ""): Int {
        // Blank lines, unknown schemes and lines that fail to parse are dropped; null input counts
        // as empty.
        val parsed = servers.orEmpty().lines().mapNotNull { parseLink(it.trim()) }
        // When nothing parses, existing servers stay as they are, including that subscription's.
        if (parsed.isEmpty()) return 0
        // Taken before the removal so it can be looked up in the new list.
        val active = current()
        // With an empty subid nothing is removed, and the new servers are appended without a
        // subscription.
        if (subid.isNotEmpty()) configs.vmess.removeAll { it.subid == subid }
        parsed.forEach { it.subid = subid }
        configs.vmess.addAll(parsed)
        // The first match wins. A server with no subscription can be found again only as the same
        // object, and no match gives -1.
        configs.index = configs.vmess.indexOfFirst {
            it === active || (active != null && it.subid == active.subid && it.subid.isNotEmpty() &&
                    it.address == active.address && it.port == active.port && it.remarks == active.remarks)
        }
        storeConfigFile()
        // Counts the parsed servers, not how many are new.
        return parsed.size
    }

    /** 0 when the full config was added, else the string resource of the reason. */
    fun importCustomizeConfig(server: String): Int {
        if (!V2rayConfigUtil.isValidConfig(server)) return R.string.toast_config_file_invalid
        // A top-level "remarks" string in the config names the server; otherwise it is called
        // "custom".
        val remarks = JsonParser.parseString(server).asJsonObject.get("remarks")?.asString ?: "custom"
        return addServer(AngConfig.VmessBean(configType = EConfigType.CUSTOM.value, remarks = remarks, fullContent = server), -1)
    }

    /** Adds the subscription (index -1) or replaces the one at index. */
    fun addSubItem(subItem: AngConfig.SubItemBean, index: Int): Int {
        // Replacing a subscription leaves its servers untouched.
        if (index == -1) configs.subItem.add(subItem) else configs.subItem[index] = subItem
        storeConfigFile()
        return 0
    }

    val subCountExcludeOneClick: Int
        get() = configs.subItem.count { it.id != ONE_CLICK_PLUS_SUB_ID }

    fun removeOneClickPlusSubItemAndServer() = removeSubItemAndServers(ONE_CLICK_PLUS_SUB_ID)

    /** Removes the subscription and its servers; the active server stays active, or none is. */
    fun removeSubItemAndServers(subid: String) {
        val active = current()
        configs.subItem.removeAll { it.id == subid }
        configs.vmess.removeAll { it.subid == subid }
        // Becomes -1 when the active server belonged to the removed subscription.
        configs.index = configs.vmess.indexOf(active)
        storeConfigFile()
    }

    /**
     * Fetches every subscription but OneClick+ off the main thread; the callback runs once for each
     * on the main thread, with the import count, -999 for unchanged content or 0 for a failed read.
     */
    fun importConfigViaSubExcludeOneClick(callback: (Int) -> Unit) {
        val subItems = configs.subItem
        // Blank URLs are skipped and get no callback. Each remaining fetch runs in its own IO
        // coroutine, so fetches overlap and their callbacks can arrive in any order.
        subItems.forEachIndexed { index, subItem ->
            if (subItem.id != ONE_CLICK_PLUS_SUB_ID && subItem.url.isNotBlank()) {
                CoroutineScope(Dispatchers.IO).launch {
                    importConfigViaSubExcludeOneClick(subItem.url, subItems, index, subItem.id, callback)
                }
            }
        }
    }

    /**
     * Any exception, such as a non-numeric port, drops only that one line.
     */
    private fun parseLink(link: String): AngConfig.VmessBean? = try {
        when {
            link.startsWith("vmess://") -> parseVmess(link.removePrefix("vmess://"))
            link.startsWith("ss://") -> parseUserInfoLink(link.removePrefix("ss://"), EConfigType.SHADOWSOCKS)
            link.startsWith("socks://") -> parseUserInfoLink(link.removePrefix("socks://"), EConfigType.SOCKS)
            link.startsWith("trojan://") -> parseTrojan(link.removePrefix("trojan://"))
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    private fun parseVmess(body: String): AngConfig.VmessBean? {
        // The body is Base64 of a JSON object; missing or JSON-null keys read as "".
        val json = JsonParser.parseString(Utils.decode(body)).asJsonObject
        fun field(name: String) = json.get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""
        // A missing port makes toInt throw, which parseLink catches. scy defaults to "auto" and
        // net to "tcp".
        val bean = AngConfig.VmessBean(
            address = field("add"), port = field("port").toInt(), id = field("id"),
            alterId = field("aid").toIntOrNull() ?: 0, security = field("scy").ifEmpty { "auto" },
            network = field("net").ifEmpty { "tcp" }, remarks = field("ps"), requestHost = field("host"),
            path = field("path"), streamSecurity = field("tls"), configType = EConfigType.VMESS.value
        )
        // Links without an address or user id are dropped.
        return bean.takeIf { it.address.isNotEmpty() && it.id.isNotEmpty() }
    }

    /** "userinfo@host:port#remarks" with Base64 user info, or Base64 of "userinfo@host:port". */
    private fun parseUserInfoLink(body: String, type: EConfigType): AngConfig.VmessBean? {
        val remarks = URLDecoder.decode(body.substringAfter('#', ""), "UTF-8")
        var rest = body.substringBefore('#')
        // With neither '@' nor ':' before '#', the whole part is Base64 and is decoded first.
        if (!rest.contains('@') && !rest.contains(':')) rest = Utils.decode(rest)
        // The last '@' separates the Base64 user info from the host; without an '@' there is no
        // user info.
        val userInfo = if (rest.contains('@')) Utils.decode(rest.substringBeforeLast('@')) else ""
        val hostPort = rest.substringAfterLast('@')
        // Brackets around IPv6 are stripped and the port follows the last ':', so "[::1]:1080"
        // gives "::1" and 1080. User info splits at its first ':', so "aes-256-gcm:pw:1" gives
        // "aes-256-gcm" and "pw:1".
        val bean = AngConfig.VmessBean(
            address = hostPort.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
            port = hostPort.substringAfterLast(':').toInt(), remarks = remarks, configType = type.value,
            security = userInfo.substringBefore(':', ""), id = userInfo.substringAfter(':', "")
        )
        // SOCKS may have no user info, but Shadowsocks needs a method.
        val complete = bean.address.isNotEmpty() && (type == EConfigType.SOCKS || bean.security.isNotEmpty())
        return bean.takeIf { complete }
    }

    private fun parseTrojan(body: String): AngConfig.VmessBean? {
        val remarks = URLDecoder.decode(body.substringAfter('#', ""), "UTF-8")
        val rest = body.substringBefore('#')
        // The query is cut off before the host is read, so its characters do not affect the host
        // and port.
        val hostPort = rest.substringBefore('?').substringAfterLast('@')
        // Only the sni parameter is read; without it the value is "".
        val sni = rest.substringAfter('?', "").split('&').firstOrNull { it.startsWith("sni=") }?.removePrefix("sni=") ?: ""
        // The password is everything before the last '@', URL-decoded; without an '@' it is empty
        // and the link is dropped. Every trojan server gets streamSecurity "tls".
        val bean = AngConfig.VmessBean(
            id = URLDecoder.decode(rest.substringBeforeLast('@', ""), "UTF-8"),
            address = hostPort.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
            port = hostPort.substringAfterLast(':').toInt(), remarks = remarks, requestHost = sni,
            streamSecurity = "tls", configType = EConfigType.TROJAN.value
        )
        return bean.takeIf { it.id.isNotEmpty() && it.address.isNotEmpty() }
    }

    private fun shareLink(server: AngConfig.VmessBean): String? {
        // URLEncoder writes spaces as '+', and these become %20, so "My Server" becomes
        // "My%20Server"; the parsers' URLDecoder turns it back into a space.
        val remarks = URLEncoder.encode(server.remarks, "UTF-8").replace("+", "%20")
        // Addresses that contain ':' are bracketed so that the parsers' split at the last ':'
        // still finds the port.
        val hostPort = (if (server.address.contains(':')) "[${server.address}]" else server.address) + ":" + server.port
        // CUSTOM and ONECLICKPLUS have no link and give null.
        return when (EConfigType.fromInt(server.configType)) {
            // Apart from the fixed "v" and "type", the keys are the ones parseVmess reads.
            EConfigType.VMESS -> "vmess://" + Base64.encode(AngApplication.GSON.toJson(JsonObject().apply {
                addProperty("v", "2"); addProperty("ps", server.remarks); addProperty("add", server.address)
                addProperty("port", server.port.toString()); addProperty("id", server.id)
                addProperty("aid", server.alterId.toString()); addProperty("scy", server.security)
                addProperty("net", server.network); addProperty("type", "none"); addProperty("host", server.requestHost)
                addProperty("path", server.path); addProperty("tls", server.streamSecurity)
            }).toByteArray(Charsets.UTF_8))
            // Only "method:password" is Base64; the host and remarks stay plain, in the first form
            // that parseUserInfoLink accepts.
            EConfigType.SHADOWSOCKS -> "ss://" + Base64.encode("${server.security}:${server.id}".toByteArray()) + "@$hostPort#$remarks"
            // A SOCKS server without a user name gets no user info and no '@'.
            EConfigType.SOCKS -> "socks://" + (if (server.security.isEmpty()) "" else
                Base64.encode("${server.security}:${server.id}".toByteArray()) + "@") + "$hostPort#$remarks"
            // The password is URL-encoded, the counterpart of parseTrojan's decode, and sni is
            // added only when it is set.
            EConfigType.TROJAN -> "trojan://" + URLEncoder.encode(server.id, "UTF-8") + "@$hostPort" +
                    (if (server.requestHost.isEmpty()) "" else "?sni=" + server.requestHost) + "#$remarks"
            else -> null
        }
    }
}
