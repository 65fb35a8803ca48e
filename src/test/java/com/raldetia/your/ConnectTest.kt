package com.raldetia.your

import android.app.Activity
import android.net.VpnService
import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.raldetia.your.extension.getDefaultDPreference
import com.raldetia.your.service.V2RayProxyOnlyService
import com.raldetia.your.service.V2RayServiceManager
import com.raldetia.your.ui.HomeActivity
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.PreferenceUtils
import libv2ray.V2RayPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

class ConnectTest : RobolectricTest() {
    private val core: V2RayPoint
        get() = V2RayServiceManager::class.java.getDeclaredField("v2rayPoint").apply { isAccessible = true }.get(null) as V2RayPoint

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** Taps the connect control and gives the VPN consent the system asks for. */
    private fun tapConnect(home: HomeActivity) {
        home.findViewById<View>(R.id.progress).performClick()
        val consent = shadowOf(home).nextStartedActivityForResult
        assertEquals(VpnService.prepare(home)!!.action, consent.intent.action)
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null)
    }

    /** Does the system's part: creates and starts the service the app asked for. */
    private fun startRequestedService(): ServiceController<V2RayProxyOnlyService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(V2RayProxyOnlyService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(V2RayProxyOnlyService::class.java, intent).create().startCommand(0, 1).also { idle() }
    }

    @Test
    fun tapConnectRunsTheCoreWithTheRoutingModeAndTapAgainStops() {
        AngConfigManager.importBatchConfig("trojan://secret@tj.example:443#tj")
        AngConfigManager.setActiveServer(0)
        PreferenceUtils.setRoutingMode("9")
        val home = home()
        val connect = home.findViewById<TextView>(R.id.progress)
        tapConnect(home)
        val service = startRequestedService()

        assertTrue(core.isRunning)
        val rules = JsonParser.parseString(core.configureFileContent).asJsonObject.getAsJsonObject("routing").getAsJsonArray("rules")
        assertEquals("direct", rules.last().asJsonObject["outboundTag"].asString)
        assertTrue(home.isRunning() && AngConfigManager.isRunning())
        waitFor { connect.text == home.getString(R.string.disconnect) }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.time_and_speed_wrapper).visibility)
        assertTrue(app.getDefaultDPreference().getPrefLong("pref_start_time_stamp", 0L) > 0L)
        val download = home.findViewById<TextView>(R.id.speed_download)
        assertEquals("0 B", download.text)
        waitFor { download.text == "0 B/s" }

        connect.performClick()
        assertEquals(V2RayProxyOnlyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        idle()
        assertFalse(core.isRunning || home.isRunning() || AngConfigManager.isRunning())
        waitFor { connect.text == home.getString(R.string.connect) }
    }

    @Test
    fun changingTheModeWhileRunningRestartsWithTheNewMode() {
        AngConfigManager.importBatchConfig("trojan://secret@tj.example:443#tj")
        AngConfigManager.setActiveServer(0)
        val home = home()
        tapConnect(home)
        val first = startRequestedService()
        home.findViewById<View>(R.id.mode_global).performClick()
        assertEquals("0", PreferenceUtils.getRoutingMode())
        assertTrue(home.findViewById<View>(R.id.mode_global).isSelected)
        shadowOf(app).nextStoppedService
        first.destroy()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        startRequestedService()
        assertTrue(core.isRunning)
        assertEquals(0, JsonParser.parseString(core.configureFileContent).asJsonObject.getAsJsonObject("routing").getAsJsonArray("rules").size())
        Robolectric.buildService(V2RayProxyOnlyService::class.java).create().destroy()
    }

    @Test
    fun aStartTheCoreRefusesReportsFailure() {
        AngConfigManager.importBatchConfig("trojan://secret@tj.example:443#tj")
        AngConfigManager.setActiveServer(0)
        val home = home()
        tapConnect(home)
        AngConfigManager.removeServer(0)
        startRequestedService()
        assertFalse(core.isRunning || home.isRunning())
        assertEquals(home.getString(R.string.toast_services_failure), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theServiceAnswersAStateQuery() {
        AngConfigManager.importBatchConfig("trojan://secret@tj.example:443#tj")
        AngConfigManager.setActiveServer(0)
        val running = Robolectric.buildService(V2RayProxyOnlyService::class.java).create().startCommand(0, 1)
        idle()
        val home = home()
        idle()
        assertTrue(home.isRunning())
        running.destroy()
        idle()
    }
}
