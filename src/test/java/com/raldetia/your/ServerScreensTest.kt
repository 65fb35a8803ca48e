/*
 * Tests the server list, the server editors, the subscription screens and the settings screen
 * under Robolectric. seed() builds a fixed set: subscription s1 with servers a1 and a2, and one
 * server without a subscription, own. The list shows own first, then s1's group entry and its
 * servers, so rows are found by adapter position through the base class's rows(). Destructive
 * actions open an AlertDialog that confirm() accepts before the store is checked, and editor()
 * fills and saves an editor in one step.
 */
package com.raldetia.your

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.dto.EConfigType
import com.raldetia.your.extension.getDefaultDPreference
import com.raldetia.your.ui.AboutActivity
import com.raldetia.your.ui.BaseServerActivity
import com.raldetia.your.ui.DemoActivity
import com.raldetia.your.ui.HomeActivity
import com.raldetia.your.ui.Server2Activity
import com.raldetia.your.ui.Server3Activity
import com.raldetia.your.ui.Server4Activity
import com.raldetia.your.ui.ServerActivity
import com.raldetia.your.ui.ServerListActivity
import com.raldetia.your.ui.ServerListRecyclerAdapter
import com.raldetia.your.ui.ServerTrojanActivity
import com.raldetia.your.ui.SimpleSettingsActivity
import com.raldetia.your.ui.SubEditActivity
import com.raldetia.your.ui.SubSettingActivity
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.PreferenceUtils
import com.raldetia.your.util.Utils
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ServerScreensTest : RobolectricTest() {
    /**
     * Each call builds a new list that reads the store as it is now.
     */
    private fun list() = Robolectric.buildActivity(ServerListActivity::class.java).setup().get()

    private fun adapter(list: Activity) = list.findViewById<RecyclerView>(R.id.recycler_view).adapter as ServerListRecyclerAdapter

    /**
     * Taps the positive button of the latest dialog and runs the looper, so the confirmed change
     * is applied before the next check.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun seed() {
        AngConfigManager.addSubItem(AngConfig.SubItemBean(id = "s1", remarks = "Sub one", webSite = "https://one.example"), -1)
        // The second argument ties both servers to subscription s1.
        AngConfigManager.importBatchConfig("trojan://p@a.example:443#a1\ntrojan://p@b.example:443#a2", "s1")
        // Without a subscription id this server is one of the user's own.
        AngConfigManager.importBatchConfig("trojan://p@c.example:443#own")
    }

    @Test
    fun listGroupsServersUnderTheirSubscriptionAndATapSelects() {
        seed()
        val list = list()
        val adapter = adapter(list)
        // Rows that are not VmessBean are kept as they are, so the group entry shows up as the id
        // "s1". Own servers come first, and each subscription's id comes before its servers.
        assertEquals(listOf("own", "s1", "a1", "a2"), adapter.dataListOfView.map { (it as? AngConfig.VmessBean)?.remarks ?: it })
        // Own servers use header id -1, and the group entry at 1 and the server at 3 share the
        // same header.
        assertEquals(-1L, adapter.getHeaderId(0))
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(3))
        // Row 3 is a2, and exporting it gives back the link exactly as it was imported.
        rows(list)[3]!!.findViewById<View>(R.id.layout_share).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.share_method_export_to_clipboard).performClick()
        assertEquals("trojan://p@b.example:443#a2", Utils.getClipboard(app))

        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Drawing the list lays out the sticky headers, so the hit test below can find them.
        recycler.draw(Canvas(Bitmap.createBitmap(480, 2000, Bitmap.Config.ARGB_8888)))
        val headers = recycler.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration
        // Takes the first height at x = 10 that lies on a header.
        val y = (0 until 2000).first { headers.findHeaderPositionUnder(10, it) != -1 }.toFloat()
        // A down and up pair at that point makes a tap on the header, which opens the
        // subscription's website.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { recycler.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 10f, y, 0)) }
        assertEquals("https://one.example", shadowOf(list).nextStartedActivity.dataString)
        // Tapping a server row selects it and closes the list.
        rows(list)[3]!!.findViewById<View>(R.id.wrapper).performClick()
        assertEquals("a2", AngConfigManager.currConfigName())
        assertTrue(list.isFinishing)
    }

    @Test
    fun deleteOneServerAndSeveralInEditMode() {
        seed()
        var list = list()
        // Row 0 is own, so confirming the removal leaves a1 and a2.
        rows(list)[0]!!.findViewById<View>(R.id.layout_remove).performClick()
        confirm()
        assertEquals(listOf("a1", "a2"), AngConfigManager.configs.vmess.map { it.remarks })

        list = list()
        val row = rows(list)
        // The list now holds s1's entry, a1 and a2. The long press on a1 starts edit mode and also
        // selects a1, since deleting the selection later empties the store.
        assertTrue(row[1]!!.findViewById<View>(R.id.wrapper).performLongClick())
        assertTrue(adapter(list).isEdit)
        // In edit mode a tap checks a2 instead of selecting it as the active server.
        rows(list)[2]!!.findViewById<View>(R.id.wrapper).performClick()
        assertEquals(View.VISIBLE, rows(list)[2]!!.findViewById<View>(R.id.checkbox).visibility)
        list.onOptionsItemSelected(RoboMenuItem(R.id.delete_selected))
        confirm()
        assertTrue(AngConfigManager.configs.vmess.isEmpty())
        // With no servers left, the empty view is shown.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun removingTheLastServerOfAGroupTakesItsTitleAlong() {
        seed()
        val list = list()
        // Removing a2 at 3 and then a1, now at 2, empties s1's group, and its title row goes with
        // it.
        rows(list)[3]!!.findViewById<View>(R.id.layout_remove).performClick()
        confirm()
        rows(list)[2]!!.findViewById<View>(R.id.layout_remove).performClick()
        confirm()
        assertEquals(listOf("own"), rows(list).values.map { it.findViewById<TextView>(R.id.tv_name).text.toString() })
        assertEquals(listOf("own"), AngConfigManager.configs.vmess.map { it.remarks })
    }

    /**
     * Opens an editor at the given position (-1 for a new server), fills the fields by view id and
     * saves; the editor is returned so the test can see if it finished.
     */
    private fun editor(cls: Class<out BaseServerActivity>, position: Int, fields: Map<Int, String>): BaseServerActivity {
        val editor = Robolectric.buildActivity(cls, Intent().putExtra("position", position)).setup().get()
        fields.forEach { (id, text) -> editor.findViewById<EditText>(id).setText(text) }
        editor.onOptionsItemSelected(RoboMenuItem(R.id.save_config))
        return editor
    }

    @Test
    fun eachEditorSavesANewServerAndEditsOne() {
        // The same four fields are enough for the first four editors, and each one finishes after
        // saving.
        val common = mapOf(R.id.et_address to "h.example", R.id.et_port to "443", R.id.et_id to "secret", R.id.et_remarks to "r")
        listOf(ServerActivity::class.java, Server3Activity::class.java, Server4Activity::class.java, ServerTrojanActivity::class.java)
            .forEach { assertTrue(editor(it, -1, common).isFinishing) }
        assertTrue(editor(Server2Activity::class.java, -1, mapOf(R.id.et_full_content to "{\"outbounds\":[{\"protocol\":\"freedom\"}]}")).isFinishing)
        // The types follow the order of the saves, so ServerActivity stores VMESS, Server3
        // SHADOWSOCKS, Server4 SOCKS, ServerTrojan TROJAN and Server2 CUSTOM.
        assertEquals(listOf(EConfigType.VMESS, EConfigType.SHADOWSOCKS, EConfigType.SOCKS, EConfigType.TROJAN, EConfigType.CUSTOM).map { it.value },
            AngConfigManager.configs.vmess.map { it.configType })

        // Index 3 is the trojan server.
        val guid = AngConfigManager.configs.vmess[3].guid
        val edit = Robolectric.buildActivity(ServerTrojanActivity::class.java, Intent().putExtra("position", 3)).setup().get()
        assertEquals("h.example", edit.findViewById<EditText>(R.id.et_address).text.toString())
        // The trojan editor hides the alter id field.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.et_alter_id).visibility)
        edit.findViewById<EditText>(R.id.et_port).setText("8443")
        edit.onOptionsItemSelected(RoboMenuItem(R.id.save_config))
        assertEquals(8443, AngConfigManager.configs.vmess[3].port)
        // Saving an edit changes the port in place and keeps the server's guid.
        assertEquals(guid, AngConfigManager.configs.vmess[3].guid)

        // Position 1 is the shadowsocks server, and deleting it after confirmation leaves four
        // servers.
        val delete = Robolectric.buildActivity(Server3Activity::class.java, Intent().putExtra("position", 1)).setup().get()
        delete.onOptionsItemSelected(RoboMenuItem(R.id.del_config))
        confirm()
        assertEquals(4, AngConfigManager.configs.vmess.size)
    }

    @Test
    fun editorsRefuseAnEmptyAddressOrAnInvalidConfig() {
        // An empty address is refused with a toast: the editor stays open and nothing is stored.
        val editor = editor(ServerActivity::class.java, -1, mapOf(R.id.et_address to "", R.id.et_port to "443"))
        assertEquals(app.getString(R.string.toast_empty_field), ShadowToast.getTextOfLatestToast())
        assertTrue(!editor.isFinishing && AngConfigManager.configs.vmess.isEmpty())
        // An empty JSON object is refused as an invalid config.
        editor(Server2Activity::class.java, -1, mapOf(R.id.et_full_content to "{}"))
        assertEquals(app.getString(R.string.toast_config_file_invalid), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subscriptionsAreListedAddedAndEdited() {
        val add = Robolectric.buildActivity(SubEditActivity::class.java, Intent().putExtra("position", -1).putExtra("from", "entry")).setup().get()
        add.findViewById<EditText>(R.id.et_remarks).setText("Mine")
        add.onOptionsItemSelected(RoboMenuItem(R.id.save_config))
        // A subscription with remarks but no URL is refused with the empty-URL toast.
        assertEquals(app.getString(R.string.toast_empty_url), ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.et_url).setText("http://127.0.0.1:9/sub")
        add.onOptionsItemSelected(RoboMenuItem(R.id.save_config))
        // Because it was opened from the entry screen, saving goes on to the server list.
        assertEquals(ServerListActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)

        // Two subscriptions now exist, but the settings list counts one, so the
        // ONE_CLICK_PLUS_SUB_ID subscription is left out of it.
        AngConfigManager.addSubItem(AngConfig.SubItemBean(id = AngConfigManager.ONE_CLICK_PLUS_SUB_ID, remarks = "plus"), -1)
        val settings = Robolectric.buildActivity(SubSettingActivity::class.java).setup().get()
        val listView = settings.findViewById<ListView>(R.id.sub_list)
        assertEquals(1, listView.adapter.count)
        listView.performItemClick(null, 0, 0)
        val open = shadowOf(settings).nextStartedActivity
        // Tapping the first row opens the editor at position 0, which is "Mine".
        assertEquals(0, open.getIntExtra("position", -1))
        val edit = Robolectric.buildActivity(SubEditActivity::class.java, open).setup().get()
        assertEquals("Mine", edit.findViewById<EditText>(R.id.et_remarks).text.toString())
        edit.findViewById<EditText>(R.id.et_remarks).setText("Renamed")
        edit.onOptionsItemSelected(RoboMenuItem(R.id.save_config))
        // Renaming keeps the subscription in its place, before "plus".
        assertEquals(listOf("Renamed", "plus"), AngConfigManager.configs.subItem.map { it.remarks })

        AngConfigManager.importBatchConfig("trojan://p@a.example:443#a1", AngConfigManager.configs.subItem[0].id)
        AngConfigManager.importBatchConfig("trojan://p@c.example:443#own")
        // Servers are stored as a1, then own, so index 1 selects own.
        AngConfigManager.setActiveServer(1)
        // Builds an options menu for the given editor and reads whether its delete item is
        // visible.
        val deleteShown = { editor: SubEditActivity -> RoboMenu(editor).also { editor.onCreateOptionsMenu(it) }.findItem(R.id.del_config).isVisible }
        val delete = Robolectric.buildActivity(SubEditActivity::class.java, open).setup().get()
        // Delete is hidden in the editor opened for a new subscription and shown in the one opened
        // for an existing one.
        assertEquals(false to true, deleteShown(add) to deleteShown(delete))
        delete.onOptionsItemSelected(RoboMenuItem(R.id.del_config))
        confirm()
        assertEquals(listOf("plus"), AngConfigManager.configs.subItem.map { it.remarks })
        // Deleting the subscription also removes its server a1, while own and the "plus"
        // subscription stay.
        assertEquals(listOf("own"), AngConfigManager.configs.vmess.map { it.remarks })
        // The selection stays on own, and the editor closes.
        assertEquals("own" to true, AngConfigManager.currConfigName() to delete.isFinishing)
    }

    @Test
    fun settingsReachThePreferencesTheLanguageAndAboutAndDemo() {
        val controller = Robolectric.buildActivity(SimpleSettingsActivity::class.java).setup()
        val settings = controller.get()
        // Ticking vpn_mode switches the stored mode to "Proxy only".
        settings.findViewById<CheckBox>(R.id.vpn_mode).performClick()
        settings.findViewById<CheckBox>(R.id.allow_lan).performClick()
        settings.findViewById<EditText>(R.id.socks_port).setText("2080")
        settings.findViewById<RadioButton>(R.id.language_zh_cn).performClick()
        settings.findViewById<View>(R.id.about).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.demo).performClick()
        assertEquals(DemoActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // The stored values are only checked after pause.
        controller.pause()
        // "VPN" is used only as the default when nothing is stored.
        assertEquals("Proxy only", app.getDefaultDPreference().getPrefString("pref_mode", "VPN"))
        assertTrue(PreferenceUtils.getAllowLanConnect())
        assertEquals("2080", PreferenceUtils.getSocksPort())
        assertEquals("zh_cn", PreferenceUtils.getLanguageMode())
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A home screen built afterwards shows its mode label in Chinese, so the language choice
        // applies to new screens.
        assertEquals("全局", home.findViewById<TextView>(R.id.mode_global).text)
    }
}
