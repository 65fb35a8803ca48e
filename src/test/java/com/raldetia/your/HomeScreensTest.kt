/*
 * Drives the launch, home, add-server, about and demo screens under Robolectric and checks what
 * they show, store and start. Each test sets up state through AngConfigManager, the clipboard,
 * preferences or the shared `api` mock server from RobolectricTest. It then builds an activity
 * through setup(), acts on its views and reads shadows for started activities, toasts and dialogs.
 * Background work such as subscription fetches, login and the location lookup is awaited with
 * waitFor, which runs the main looper until a condition holds. Activities read the stored state
 * when they are built, so tests build a new one after each change.
 */
package com.raldetia.your

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.raldetia.your.dto.EConfigType
import com.raldetia.your.event.PayResultEvent
import com.raldetia.your.model.auth.Auth
import com.raldetia.your.pay.Pay
import com.raldetia.your.ui.AboutActivity
import com.raldetia.your.ui.AddServerEntryActivity
import com.raldetia.your.ui.DemoActivity
import com.raldetia.your.ui.HomeActivity
import com.raldetia.your.ui.LaunchActivity
import com.raldetia.your.ui.LogcatActivity
import com.raldetia.your.ui.ScannerActivity
import com.raldetia.your.ui.ServerActivity
import com.raldetia.your.ui.ServerListActivity
import com.raldetia.your.ui.SubEditActivity
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.DeviceUuidFactory
import com.raldetia.your.util.PreferenceUtils
import com.raldetia.your.util.Utils
import com.raldetia.your.webview.WebviewActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeScreensTest : RobolectricTest() {
    /**
     * The fragment after '#' becomes the server's remark, which is why the home card later shows
     * "tj" as the server name.
     */
    private val trojan = "trojan://secret@tj.example:443#tj"

    /**
     * Each call builds a new activity through resume, so it reads whatever servers and selection
     * the config manager holds at that moment.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Only VISIBLE counts; GONE and INVISIBLE both give false.
     */
    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun launchShowsTheVersionThenOpensHome() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals("2.6.0", launch.findViewById<TextView>(R.id.version).text)
        // The start of HomeActivity is polled for rather than read right after setup, because the
        // test does not assume it is queued by then.
        waitFor { shadowOf(launch).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeShowsTheThreeServerStatesAndSavesTheMode() {
        var home = home()
        // With no servers, the add-server prompt is shown instead of the server card, and the
        // progress control is disabled.
        assertTrue(visible(home, R.id.add_server) && !visible(home, R.id.server))
        assertFalse(home.findViewById<View>(R.id.progress).isEnabled)
        shadowOf(home).clickMenuItem(R.id.menu_add_server)
        assertEquals(AddServerEntryActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // One imported but unselected server gives the second state, which asks the user to pick a
        // server.
        AngConfigManager.importBatchConfig(trojan)
        home = home()
        assertTrue(visible(home, R.id.not_select_server) && !visible(home, R.id.add_server))
        home.findViewById<View>(R.id.not_select_server).performClick()
        assertEquals(ServerListActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Index 0 is the only server imported above.
        AngConfigManager.setActiveServer(0)
        home = home()
        assertTrue(visible(home, R.id.server) && home.findViewById<View>(R.id.progress).isEnabled)
        assertEquals("tj", home.findViewById<TextView>(R.id.server_name).text)
        // Auto is the selected mode before any choice is made.
        assertTrue(home.findViewById<View>(R.id.mode_auto).isSelected)
        home.findViewById<View>(R.id.mode_direct).performClick()
        // The test fixes only the stored value that a tap on direct writes, and checks that the
        // two mode buttons swap their selection.
        assertEquals("9", PreferenceUtils.getRoutingMode())
        assertTrue(home.findViewById<View>(R.id.mode_direct).isSelected && !home.findViewById<View>(R.id.mode_auto).isSelected)
    }

    @Test
    fun aOneClickLinkOnTheClipboardAddsTheSubscriptionAndItsServers() {
        val server = MockWebServer()
        // The subscription body is the trojan link in Base64, so one fetch yields exactly one
        // server.
        server.enqueue(MockResponse().setBody(com.raldetia.your.util.Base64.encode(trojan.toByteArray())))
        server.start()
        // Building home is the only step that follows, so home's start is what reads this link
        // from the clipboard and runs the import.
        Utils.setClipboard(app, "oneclick://importViaSub?name=Provider&url=" + server.url("/sub"))
        home()
        waitFor { AngConfigManager.configs.vmess.isNotEmpty() }
        assertEquals("Provider", AngConfigManager.configs.subItem.single().remarks)
        // The fetched server is tied to the new subscription: its subid equals that subscription's
        // id.
        assertEquals(AngConfigManager.configs.subItem.single().id, AngConfigManager.configs.vmess.single().subid)
        // The link is consumed by the import, so the clipboard is empty afterwards.
        assertEquals("", Utils.getClipboard(app))
        assertEquals(app.getString(R.string.add_servers_via_subscriptions_success), ShadowToast.getTextOfLatestToast())
        server.shutdown()
    }

    @Test
    fun aOneClickLinkWhoseSubscriptionCannotBeReadHidesTheMaskAndSaysSo() {
        // The base class treats port 9 on this machine as closed, so this subscription fetch
        // fails.
        Utils.setClipboard(app, "oneclick://importViaSub?name=Down&url=http://127.0.0.1:9/sub")
        home()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.add_servers_via_subscriptions_fail) }
        // The loading mask shown for the import is closed again on failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theConnectedNetworkLogsInAddsTheOneClickPlusServersAndAStoredLoginComesBack() {
        val paths = mutableListOf<String>()
        // This dispatcher replaces the fail-fast queue that the base class installs before each
        // test. It records every request path in order and answers by path: guest login gives
        // token t1, user info gives a plan whose subscriptionUrl points back at this server's
        // /plus, and any other path gets two trojan links in Base64.
        api.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths.add(request.path!!)
                return MockResponse().setBody(when (request.path) {
                    "/login/guest" -> """{"code":0,"data":{"token":"t1"}}"""
                    "/user/info" -> """{"code":0,"data":{"userId":7,"plan":{"subscriptionUrl":"${api.url("/plus")}"}}}"""
                    else -> com.raldetia.your.util.Base64.encode("$trojan\ntrojan://p@p2.example:443#p2".toByteArray())
                })
            }
        }
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor { AngConfigManager.configs.vmess.size == 2 }
        // The requests come in this order: guest login, then user info with the token, then the
        // plan's subscription.
        assertEquals(listOf("/login/guest", "/user/info", "/plus"), paths)
        // The plan's subscription is stored under ONE_CLICK_PLUS_SUB_ID with the remarks
        // "OneClick+".
        assertEquals("OneClick+", AngConfigManager.configs.subItem.single { it.id == AngConfigManager.ONE_CLICK_PLUS_SUB_ID }.remarks)

        val list = Robolectric.buildActivity(ServerListActivity::class.java).setup().get()
        // The list holds the subscription's group entry at 0, tj at 1 and p2 at 2, so this tap
        // selects p2.
        rows(list)[2]!!.findViewById<View>(R.id.wrapper).performClick()
        // Pausing and resuming makes home show the newly selected server. The badge is the first
        // child of server_type and shows the remarks of the server's subscription.
        controller.pause().resume()
        val badge = controller.get().findViewById<ViewGroup>(R.id.server_type).getChildAt(0) as TextView
        assertEquals("p2" to "OneClick+", controller.get().findViewById<TextView>(R.id.server_name).text to badge.text)

        Auth.logout()
        // Logout is only checked after the looper has run, at which point every server and
        // subscription is gone.
        idle()
        assertTrue(AngConfigManager.configs.vmess.isEmpty() && AngConfigManager.configs.subItem.isEmpty())

        // A later run starts with the login that an earlier one stored.
        app.defaultDPreference.setPrefString("PREF_USER_TOKEN", "t1")
        // app.onCreate installs the default EventBus again, and EventBus allows that only once, so
        // the current one is cleared first.
        clearDefaultEventBus()
        app.onCreate()
        // Only the requests of this second start are compared.
        paths.clear()
        home()
        waitFor { AngConfigManager.configs.vmess.size == 2 }
        // With a stored token the guest login is skipped, and the app goes straight to user info.
        assertEquals(listOf("/user/info", "/plus"), paths)
    }

    @Test
    fun offlineTheLocationLabelTimesOutAndATapRetries() {
        val home = home()
        // The base class points the lookup at a closed local port, so this call ends in the
        // "timeout" label.
        home.getLocation()
        val label = home.findViewById<TextView>(R.id.location_text)
        waitFor { label.text == "timeout" }
        // The label takes the click, and the spinner that comes up shows a new lookup has started.
        assertTrue(label.performClick())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.pb_waiting).visibility)
    }

    @Test
    fun homeSavesTheDeviceUuidToSharedStorageOnceAllowed() {
        val home = home()
        val request = shadowOf(home).lastRequestedPermission
        // Home asks for read and write access to external storage in that order, and the results
        // below follow that order.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        val factory = DeviceUuidFactory.getInstance(app)
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. With write access denied, the UUID
        // is still marked as needing to be saved to the card.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        assertTrue(factory.needReSaveUuidToSd())
        // Once both are granted, the UUID is stored on the card.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        assertTrue(factory.deviceUuidStoreToSdCard())
    }

    @Test
    fun aboutShowsTheCoreVersionOnALongPress() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val version = about.findViewById<TextView>(R.id.about_version)
        assertEquals("2.6.0", version.text)
        version.performLongClick()
        // A long press adds a second line with the "22" and the core version reported by
        // Libv2ray.checkVersionX().
        assertEquals("2.6.0\n(22,${libv2ray.Libv2ray.checkVersionX()})", version.text)
        // Nothing is asserted after this plain click; it only has to run.
        version.performClick()
    }

    @Test
    fun addServerImportsTheClipboardAndOpensTheEditorsAndTheScanner() {
        Utils.setClipboard(app, trojan)
        var entry = Robolectric.buildActivity(AddServerEntryActivity::class.java).setup().get()
        entry.findViewById<Button>(R.id.add_server_by_config).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        // Importing from the clipboard adds the trojan server, opens the server list and finishes
        // the entry screen, so a second entry screen is built below.
        dialog.findViewById<View>(R.id.import_clipboard).performClick()
        assertEquals(1, AngConfigManager.configs.vmess.size)
        assertEquals(ServerListActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        assertTrue(entry.isFinishing)

        entry = Robolectric.buildActivity(AddServerEntryActivity::class.java).setup().get()
        entry.findViewById<Button>(R.id.add_server_by_config).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.import_manually_vmess).performClick()
        val editor = shadowOf(entry).nextStartedActivity
        assertEquals(ServerActivity::class.java.name, editor.component!!.className)
        // Position -1 opens the editor for a new server.
        assertEquals(-1, editor.getIntExtra("position", 0))

        // The camera permission is granted first, so the QR button starts the scanner for a result
        // instead of asking for access.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        entry.findViewById<Button>(R.id.add_server_by_qr_code).performClick()
        val scan = shadowOf(entry).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component!!.className)
        // The scanner's result comes back in the SCAN_RESULT extra. Its '#qr' fragment becomes the
        // remark of the server added last.
        shadowOf(entry).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "ss://YWVzLTEyOC1nY206cHc@1.2.3.4:1#qr"))
        assertEquals("qr", AngConfigManager.configs.vmess.last().remarks)

        entry.findViewById<Button>(R.id.choose_provider).performClick()
        assertEquals(WebviewActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        entry.findViewById<TextView>(R.id.add_server_promote).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(entry).nextStartedActivity.action)
        entry.findViewById<Button>(R.id.add_server_by_sub).performClick()
        val sub = shadowOf(entry).nextStartedActivity
        // The subscription editor is told that it was opened from the entry screen.
        assertEquals(SubEditActivity::class.java.name to "entry", sub.component!!.className to sub.getStringExtra("from"))
    }

    @Test
    fun addServerImportsACustomConfigFromTheClipboard() {
        val entry = Robolectric.buildActivity(AddServerEntryActivity::class.java).setup().get()
        // Opens the import dialog, taps the custom-config import and returns the dialog so its
        // state can be checked.
        val importConfig = {
            entry.findViewById<Button>(R.id.add_server_by_config).performClick()
            ShadowDialog.getLatestDialog().apply { findViewById<View>(R.id.import_config_clipboard).performClick() }
        }
        // Cut-off JSON is refused: the dialog closes and the invalid-config toast is shown.
        Utils.setClipboard(app, "{\"outbounds\":")
        assertFalse(importConfig().isShowing)
        assertEquals(app.getString(R.string.toast_config_file_invalid), ShadowToast.getTextOfLatestToast())
        // A config with one freedom outbound is accepted and stored as a CUSTOM server, and the
        // server list is opened.
        Utils.setClipboard(app, "{\"outbounds\":[{\"protocol\":\"freedom\"}]}")
        importConfig()
        assertEquals(EConfigType.CUSTOM.value, AngConfigManager.configs.vmess.single().configType)
        assertEquals(ServerListActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
    }

    @Test
    fun donatingWithoutAStoreAnswersUnpaid() {
        val entry = Robolectric.buildActivity(AddServerEntryActivity::class.java).setup().get()
        entry.onOptionsItemSelected(RoboMenuItem(R.id.donate))
        // The donate dialog is awaited rather than read at once, and its cookie button has to be
        // present before the tap.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.cookie) != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cookie).performClick()
        // Under Robolectric no store is reachable, so the purchase ends in a toast that starts
        // with "Payment not completed", and the screen stays open.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Payment not completed") == true }
        assertFalse(entry.isFinishing)
    }

    @Test
    fun aCompletedPurchasePostsPayResult() {
        val results = mutableListOf<PayResultEvent>()
        val subscriber = object {
            @Subscribe fun on(event: PayResultEvent) { results.add(event) }
        }
        // The subscriber is registered on the default bus, which the base class clears after each
        // test, and is unregistered at the end.
        EventBus.getDefault().register(subscriber)
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val bought = Purchase("""{"orderId":"1","productId":"a_cookie","purchaseState":0,"purchaseToken":"tok"}""", "sig")
        // An OK result with a purchase posts PayResultEvent(true), and a cancelled one with no
        // list posts PayResultEvent(false), in the order of the calls.
        Pay.onPurchasesUpdated(ok, mutableListOf(bought))
        Pay.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null)
        assertEquals(listOf(PayResultEvent(true), PayResultEvent(false)), results)
        EventBus.getDefault().unregister(subscriber)
    }

    @Test
    fun demoShowsTheDeviceIdsAlertsAndTheCardGallery() {
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        // The label must be longer than its "device uuid:" prefix, so some id follows it.
        assertTrue(demo.findViewById<TextView>(R.id.device_uuid).text.length > "device uuid:".length)
        demo.findViewById<View>(R.id.success_alert).performClick()
        idle()
        @Suppress("DEPRECATION")
        assertTrue(ShadowToast.getLatestToast().view is com.raldetia.your.widget.loading.Loading)
        demo.findViewById<View>(R.id.loading_mask).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The card gallery holds 4 items.
        assertEquals(4, demo.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        demo.findViewById<View>(R.id.logcat).performClick()
        // The intent started by the logcat button builds LogcatActivity, which must show some log
        // text.
        val logcat = Robolectric.buildActivity(LogcatActivity::class.java, shadowOf(demo).nextStartedActivity).setup().get()
        assertTrue(logcat.findViewById<TextView>(R.id.logcat_text).text.isNotEmpty())
    }
}
