package com.raldetia.your

import com.google.gson.JsonParser
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.dto.EConfigType
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.Base64
import com.raldetia.your.util.PreferenceUtils
import com.raldetia.your.util.Utils
import com.raldetia.your.util.V2rayConfigUtil
import com.raldetia.your.util.importConfigViaOneClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest : RobolectricTest() {
    private fun b64(text: String) = Base64.encode(text.toByteArray())

    private val vmess = "vmess://" + b64(
        """{"v":"2","ps":"vm","add":"vm.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"ws","host":"cdn.example","path":"/ws","tls":"tls"}"""
    )
    private val ss = "ss://" + b64("aes-256-gcm:secret") + "@ss.example:8388#my%20ss"
    private val socks = "socks://" + b64("user:pass") + "@10.0.0.1:1080#sock"
    private val trojan = "trojan://pa%40ss@tj.example:443?sni=sni.example#tj"

    @Test
    fun importsEachKindOfShareLinkAndSkipsMalformedLines() {
        val count = AngConfigManager.importBatchConfig(listOf(vmess, ss, "vmess://not-base64-json", socks, "http://x", trojan, "ss://@:").joinToString("\n"))
        assertEquals(4, count)
        val (vm, s, so, tj) = AngConfigManager.configs.vmess
        assertEquals(listOf(EConfigType.VMESS, EConfigType.SHADOWSOCKS, EConfigType.SOCKS, EConfigType.TROJAN).map { it.value },
            AngConfigManager.configs.vmess.map { it.configType })
        assertEquals(listOf("vm.example", 443, "ws", "/ws", "tls"), listOf(vm.address, vm.port, vm.network, vm.path, vm.streamSecurity))
        assertEquals(listOf("aes-256-gcm", "secret", "my ss", 8388), listOf(s.security, s.id, s.remarks, s.port))
        assertEquals(listOf("user", "pass", "10.0.0.1"), listOf(so.security, so.id, so.address))
        assertEquals(listOf("pa@ss", "sni.example", "tj"), listOf(tj.id, tj.requestHost, tj.remarks))
    }

    @Test
    fun shareLinksExportAndImportBack() {
        AngConfigManager.importBatchConfig(listOf(vmess, ss, socks, trojan).joinToString("\n"))
        val links = (0..3).map { AngConfigManager.share2Clipboard(it); Utils.getClipboard(app) }
        AngConfigManager.removeServers(listOf(0, 1, 2, 3))
        assertEquals(4, AngConfigManager.importBatchConfig(links.joinToString("\n")))
        assertEquals(listOf("vm", "my ss", "sock", "tj"), AngConfigManager.configs.vmess.map { it.remarks })
        assertNotNull(AngConfigManager.share2QRCode(0))
    }

    @Test
    fun serversAndSubscriptionsPersistAcrossRestarts() {
        AngConfigManager.importBatchConfig(trojan)
        AngConfigManager.setActiveServer(0)
        AngConfigManager.addSubItem(AngConfig.SubItemBean(remarks = "sub", url = "http://127.0.0.1/sub"), -1)
        AngConfigManager.inject(app)
        assertEquals(0, AngConfigManager.configs.index)
        assertEquals("tj", AngConfigManager.currConfigName())
        assertEquals("sub", AngConfigManager.configs.subItem.single().remarks)
    }

    @Test
    fun removingServersKeepsTheActiveServerOrClearsIt() {
        AngConfigManager.importBatchConfig(listOf(vmess, ss, socks, trojan).joinToString("\n"))
        AngConfigManager.setActiveServer(2)
        AngConfigManager.removeServers(listOf(0, 3))
        assertEquals("sock", AngConfigManager.currConfigName())
        assertEquals(1, AngConfigManager.configs.index)
        AngConfigManager.removeServer(1)
        assertEquals(-1, AngConfigManager.configs.index)
        assertEquals(-1, AngConfigManager.removeServer(5))
    }

    @Test
    fun customConfigImportsOnlyWhenValid() {
        assertEquals(R.string.toast_config_file_invalid, AngConfigManager.importCustomizeConfig("{\"inbounds\": []}"))
        assertEquals(0, AngConfigManager.importCustomizeConfig("{\"remarks\":\"mine\",\"outbounds\":[{\"protocol\":\"freedom\"}]}"))
        assertEquals(0, AngConfigManager.shareFullContent2Clipboard(0))
        assertTrue(Utils.getClipboard(app).contains("freedom"))
        assertEquals("mine", AngConfigManager.configs.vmess.single().remarks)
    }

    @Test
    fun subscriptionRefreshReplacesItsServersAndReportsUnchangedContentOrAFailedRead() {
        val server = MockWebServer()
        val body = b64("$ss\n$trojan")
        repeat(2) { server.enqueue(MockResponse().setBody(body)) }
        server.enqueue(MockResponse().setBody(b64(trojan)))
        server.start()
        AngConfigManager.addSubItem(AngConfig.SubItemBean(remarks = "sub", url = server.url("/sub").toString()), -1)
        AngConfigManager.addSubItem(AngConfig.SubItemBean(id = AngConfigManager.ONE_CLICK_PLUS_SUB_ID, url = server.url("/plus").toString()), -1)
        val results = mutableListOf<Int>()
        repeat(3) { round ->
            AngConfigManager.importConfigViaSubExcludeOneClick { results.add(it) }
            waitFor { results.size == round + 1 }
            if (round == 0) AngConfigManager.setActiveServer(1)
        }
        assertEquals(listOf(2, -999, 1), results)
        assertEquals(3, server.requestCount)
        assertEquals(listOf("tj"), AngConfigManager.configs.vmess.map { it.remarks })
        assertEquals("tj", AngConfigManager.currConfigName())
        val plus = server.url("/plus").toString()
        server.shutdown()
        var read: Boolean? = null
        CoroutineScope(Dispatchers.Main).importConfigViaOneClick(plus, AngConfigManager.ONE_CLICK_PLUS_SUB_ID) { read = it }
        waitFor { read == false }
    }

    @Test
    fun routingModesShapeTheCoreConfig() {
        AngConfigManager.importBatchConfig(vmess)
        PreferenceUtils.setCustomRouting(V2rayConfigUtil.PREF_ROUTING_BLOCKED, arrayListOf("ads.example", " ", "1.2.3.4"))
        fun rules(mode: String): List<String> {
            PreferenceUtils.setRoutingMode(mode)
            val config = JsonParser.parseString(V2rayConfigUtil.getV2rayConfig(AngConfigManager.configs.vmess[0])).asJsonObject
            assertEquals("proxy", config.getAsJsonArray("outbounds")[0].asJsonObject["tag"].asString)
            return config.getAsJsonObject("routing").getAsJsonArray("rules").map { it.toString() }
        }
        val blocked = rules("0")
        assertEquals(2, blocked.size)
        assertTrue(blocked.all { it.contains("\"block\"") })
        assertTrue(blocked.any { it.contains("\"domain\":[\"ads.example\"]") })
        assertTrue(rules("3").drop(2).joinToString().let { it.contains("geoip:cn") && it.contains("geosite:cn") })
        assertTrue(rules("9").last().contains("\"port\":\"0-65535\""))
    }

    @Test
    fun portsAndLanSharingReachTheInbounds() {
        AngConfigManager.importBatchConfig(socks)
        PreferenceUtils.setSocksPort("2080")
        PreferenceUtils.setAllowLanConnect(true)
        val inbound = JsonParser.parseString(V2rayConfigUtil.getV2rayConfig(AngConfigManager.configs.vmess[0]))
            .asJsonObject.getAsJsonArray("inbounds")[0].asJsonObject
        assertEquals(2080, inbound["port"].asInt)
        assertEquals("0.0.0.0", inbound["listen"].asString)
    }

    @Test
    fun invalidCustomConfigIsRefused() {
        assertFalse(V2rayConfigUtil.isValidConfig("not json"))
        assertFalse(V2rayConfigUtil.isValidConfig("{\"outbounds\":[]}"))
        val custom = AngConfig.VmessBean(configType = EConfigType.CUSTOM.value, fullContent = "[1]")
        assertEquals(null, V2rayConfigUtil.getV2rayConfig(custom))
    }
}
