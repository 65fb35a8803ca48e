/*
 * getV2rayConfig turns one saved server into the core's JSON text, or returns null. Custom servers
 * skip building and only pass isValidConfig. For every other server, outbound picks the protocol
 * block, and streamSettings adds the transport and TLS. inbound adds the local listeners, and
 * routing assembles the rules from the custom lists in preferences plus the routing mode. Listen
 * address, ports and mode are read from PreferenceUtils on each call, so a changed setting takes
 * effect on the next build.
 */
package com.raldetia.your.util

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raldetia.your.AngApplication
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.dto.EConfigType

/**
 * Builds the proxy core's JSON config: a SOCKS and an HTTP inbound on the ports of the settings,
 * the server as outbound "proxy", "direct" and "block" outbounds, and routing by the routing mode
 * ("0" global, "3" auto: private and mainland-China addresses direct, "9" direct) plus the
 * custom routing lists.
 */
object V2rayConfigUtil {
    /**
     * These are the preference keys passed to PreferenceUtils.getCustomRouting for the proxy,
     * direct and block lists.
     */
    const val PREF_ROUTING_AGENT = "pref_v2ray_routing_agent"
    const val PREF_ROUTING_DIRECT = "pref_v2ray_routing_direct"
    const val PREF_ROUTING_BLOCKED = "pref_v2ray_routing_blocked"

    /** A JSON object with a non-empty "outbounds" array, as the core needs. */
    fun isValidConfig(conf: String): Boolean = try {
        // Text that is not JSON, or not a JSON object, throws here and the catch below reports
        // false.
        val outbounds = JsonParser.parseString(conf).asJsonObject.get("outbounds")
        outbounds != null && outbounds.isJsonArray && outbounds.asJsonArray.size() > 0
    } catch (e: Exception) {
        false
    }

    /** The config for this server, or null when it can't be made. */
    fun getV2rayConfig(server: AngConfig.VmessBean): String? {
        // A custom server's stored JSON is used unchanged, as long as it has outbounds.
        if (server.configType == EConfigType.CUSTOM.value) {
            return server.fullContent.takeIf { isValidConfig(it) }
        }
        // An unsupported server type ends with null, so startVService refuses to start the
        // service.
        val outbound = outbound(server) ?: return null
        // With LAN access allowed the inbounds listen on all interfaces, otherwise only on
        // loopback.
        val listen = if (PreferenceUtils.getAllowLanConnect()) "0.0.0.0" else "127.0.0.1"
        val config = JsonObject()
        config.add("log", JsonObject().apply { addProperty("loglevel", "warning") })
        config.add("inbounds", JsonArray().apply {
            add(inbound("socks", PreferenceUtils.getSocksPort(), listen).apply {
                add("settings", JsonObject().apply { addProperty("auth", "noauth"); addProperty("udp", true) })
            })
            add(inbound("http", PreferenceUtils.getHttpPort(), listen))
        })
        config.add("outbounds", JsonArray().apply {
            add(outbound)
            add(JsonObject().apply { addProperty("tag", "direct"); addProperty("protocol", "freedom") })
            add(JsonObject().apply { addProperty("tag", "block"); addProperty("protocol", "blackhole") })
        })
        config.add("routing", routing(PreferenceUtils.getRoutingMode()))
        return AngApplication.GSON.toJson(config)
    }

    private fun inbound(protocol: String, port: String, listen: String) = JsonObject().apply {
        addProperty("tag", protocol)
        addProperty("protocol", protocol)
        // A port preference that is not a number becomes 0; for example "10808" gives 10808 and ""
        // gives 0.
        addProperty("port", port.toIntOrNull() ?: 0)
        addProperty("listen", listen)
    }

    private fun outbound(server: AngConfig.VmessBean): JsonObject? {
        val peer = JsonObject().apply {
            addProperty("address", server.address)
            addProperty("port", server.port)
        }
        val settings = JsonObject()
        // Each branch fills peer and settings for its protocol and yields the protocol name. VMess
        // nests the peer under "vnext", the others under "servers".
        val protocol = when (EConfigType.fromInt(server.configType)) {
            EConfigType.VMESS -> {
                peer.add("users", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", server.id)
                        addProperty("alterId", server.alterId)
                        addProperty("security", server.security.ifEmpty { "auto" })
                    })
                })
                settings.add("vnext", JsonArray().apply { add(peer) })
                "vmess"
            }
            EConfigType.SHADOWSOCKS -> {
                peer.addProperty("method", server.security)
                peer.addProperty("password", server.id)
                settings.add("servers", JsonArray().apply { add(peer) })
                "shadowsocks"
            }
            EConfigType.SOCKS -> {
                // The username travels in security and the password in id; with no username the
                // peer gets no users entry.
                if (server.security.isNotEmpty()) {
                    peer.add("users", JsonArray().apply {
                        add(JsonObject().apply { addProperty("user", server.security); addProperty("pass", server.id) })
                    })
                }
                settings.add("servers", JsonArray().apply { add(peer) })
                "socks"
            }
            EConfigType.TROJAN -> {
                peer.addProperty("password", server.id)
                settings.add("servers", JsonArray().apply { add(peer) })
                "trojan"
            }
            else -> return null
        }
        return JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", protocol)
            add("settings", settings)
            // Trojan always gets TLS, whatever streamSecurity says.
            add("streamSettings", streamSettings(server, protocol == "trojan"))
        }
    }

    private fun streamSettings(server: AngConfig.VmessBean, tls: Boolean) = JsonObject().apply {
        addProperty("network", server.network.ifEmpty { "tcp" })
        if (tls || server.streamSecurity == "tls") {
            addProperty("security", "tls")
            // The TLS server name falls back to the server address when requestHost is empty.
            add("tlsSettings", JsonObject().apply { addProperty("serverName", server.requestHost.ifEmpty { server.address }) })
        }
        // The raw network value is compared here, so an empty network that became "tcp" above
        // never gets wsSettings.
        if (server.network == "ws") {
            add("wsSettings", JsonObject().apply {
                addProperty("path", server.path)
                add("headers", JsonObject().apply { addProperty("Host", server.requestHost) })
            })
        }
    }

    private fun routing(mode: String): JsonObject {
        val rules = JsonArray()
        fun rule(outboundTag: String, key: String, values: List<String>) {
            // Empty lists are skipped so no rule is emitted with an empty ip or domain array.
            if (values.isEmpty()) return
            rules.add(JsonObject().apply {
                addProperty("type", "field")
                addProperty("outboundTag", outboundTag)
                add(key, JsonArray().apply { values.forEach { add(it) } })
            })
        }
        fun custom(outboundTag: String, pref: String) {
            val (ips, domains) = PreferenceUtils.getCustomRouting(pref).partition { Utils.isIpAddress(it) || it.startsWith("geoip:") }
            rule(outboundTag, "ip", ips)
            rule(outboundTag, "domain", domains)
        }
        // The core takes the first matching rule, so the custom lists outrank the mode rules, and
        // on overlap block wins over proxy, which wins over direct.
        custom("block", PREF_ROUTING_BLOCKED)
        custom("proxy", PREF_ROUTING_AGENT)
        custom("direct", PREF_ROUTING_DIRECT)
        // Mode "0", like any other unlisted value, adds no rule, so unmatched traffic uses the
        // first outbound, "proxy".
        when (mode) {
            "3" -> {
                rule("direct", "ip", listOf("geoip:private", "geoip:cn"))
                rule("direct", "domain", listOf("geosite:cn"))
            }
            "9" -> rules.add(JsonObject().apply {
                addProperty("type", "field")
                addProperty("outboundTag", "direct")
                // The full port range matches every connection, so everything not caught by a
                // custom rule goes direct.
                addProperty("port", "0-65535")
            })
        }
        return JsonObject().apply {
            // A domain that matches no domain rule is resolved, and its IP is checked again
            // against the ip rules.
            addProperty("domainStrategy", "IPIfNonMatch")
            add("rules", rules)
        }
    }
}
