/*
 * A shared editor for every server kind. Subclasses choose the kind and the fields to show, and
 * Server2Activity also replaces the save check. Two tables map layout ids to VmessBean properties,
 * one for text and one for integers, and they drive hiding, filling and reading the form. Saving
 * builds a fresh bean from the shown fields, keeps the edited server's guid and subid, passes it
 * through refusal, and writes it back at the same position through AngConfigManager.addServer.
 */
package com.raldetia.your.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.raldetia.your.R
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.dto.EConfigType
import com.raldetia.your.extension.toast
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.Utils
import com.raldetia.your.util.V2rayConfigUtil
import kotlin.reflect.KMutableProperty1

/**
 * The server editors: extra "position" is the index in configs.vmess, or -1 for a new server.
 * Each kind shows the fields it uses; the menu saves the server or deletes the one edited.
 */
abstract class BaseServerActivity : BaseActivity() {
    abstract val configType: EConfigType

    /** The fields this kind shows, beside the remarks. */
    abstract val fieldIds: List<Int>

    /**
     * Lazy because intent is not set yet when the activity object is constructed.
     */
    private val position by lazy { intent.getIntExtra("position", -1) }

    /**
     * Maps each layout id to the String property it edits. Every id here must exist in
     * activity_server, because onCreate looks each one up.
     */
    private val textFields: Map<Int, KMutableProperty1<AngConfig.VmessBean, String>> = mapOf(
        R.id.et_remarks to AngConfig.VmessBean::remarks,
        R.id.et_address to AngConfig.VmessBean::address,
        R.id.et_id to AngConfig.VmessBean::id,
        R.id.et_security to AngConfig.VmessBean::security,
        R.id.et_network to AngConfig.VmessBean::network,
        R.id.et_request_host to AngConfig.VmessBean::requestHost,
        R.id.et_path to AngConfig.VmessBean::path,
        R.id.et_stream_security to AngConfig.VmessBean::streamSecurity,
        R.id.et_full_content to AngConfig.VmessBean::fullContent
    )
    /**
     * Maps ids to integer properties; when saving, text that is not a number becomes 0.
     */
    private val intFields: Map<Int, KMutableProperty1<AngConfig.VmessBean, Int>> = mapOf(
        R.id.et_port to AngConfig.VmessBean::port,
        R.id.et_alter_id to AngConfig.VmessBean::alterId
    )

    private fun field(id: Int) = findViewById<EditText>(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server)
        // The title ends in the enum name, for example "· SHADOWSOCKS".
        title = getString(R.string.title_server) + " · " + configType.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Remarks is shown for every kind, and every mapped field outside fieldIds is hidden.
        val shown = fieldIds + R.id.et_remarks
        (textFields.keys + intFields.keys).forEach { field(it).visibility = if (it in shown) View.VISIBLE else View.GONE }
        // A new server (-1) or a stale index leaves the form empty. Hidden fields are filled too,
        // but readServer never reads them.
        AngConfigManager.configs.vmess.getOrNull(position)?.let { server ->
            textFields.forEach { (id, property) -> field(id).setText(property.get(server)) }
            intFields.forEach { (id, property) -> field(id).setText(property.get(server).toString()) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_server, menu)
        // Delete is offered only when an existing server is being edited.
        menu.findItem(R.id.del_config).isVisible = position >= 0
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.save_config -> {
            saveServer()
            true
        }
        R.id.del_config -> {
            // Confirming stops the service first when the server being deleted is the active one
            // and the service is running; removeServer then moves the active index or clears it.
            AlertDialog.Builder(this).setMessage(R.string.del_config_comfirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (AngConfigManager.isRunning() && position == AngConfigManager.configs.index) Utils.stopVService(this)
                    AngConfigManager.removeServer(position)
                    finish()
                }.show()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Why the server can't be saved, as a string resource, or null when it can. */
    protected open fun refusal(server: AngConfig.VmessBean): Int? =
        if (server.address.isEmpty() || server.port <= 0) R.string.toast_empty_field else null

    /** The server from the form; null, after a toast, when it can't be saved. */
    private fun readServer(): AngConfig.VmessBean? {
        // A fresh bean gets a new random guid and default values. Fields this kind does not show,
        // and testResult, are therefore reset whenever an existing server is saved.
        val server = AngConfig.VmessBean(configType = configType.value)
        // Keeping subid keeps the server in its subscription's group, so a refresh of that
        // subscription still replaces it.
        AngConfigManager.configs.vmess.getOrNull(position)?.let { server.guid = it.guid; server.subid = it.subid }
        (fieldIds + R.id.et_remarks).forEach { id ->
            val text = field(id).text.toString().trim()
            // Each id is in only one of the two maps, so only one of these two setters has an
            // effect.
            textFields[id]?.set(server, text)
            // Text is trimmed first, so " 443 " becomes 443 and "44x" becomes 0; a port of 0 is
            // then rejected by the default refusal.
            intFields[id]?.set(server, text.toIntOrNull() ?: 0)
        }
        val refusal = refusal(server) ?: return server
        toast(refusal)
        return null
    }

    private fun saveServer() {
        val server = readServer() ?: return
        // Passing the same position appends a new server or replaces the old one in place, so the
        // active index still points at it.
        AngConfigManager.addServer(server, position)
        toast(R.string.toast_success)
        finish()
    }
}

class ServerActivity : BaseServerActivity() {
    /**
     * Shows every field except the full config.
     */
    override val configType = EConfigType.VMESS
    override val fieldIds = listOf(
        R.id.et_address, R.id.et_port, R.id.et_id, R.id.et_alter_id, R.id.et_security,
        R.id.et_network, R.id.et_request_host, R.id.et_path, R.id.et_stream_security
    )
}

/** A custom server: the whole proxy config, which must pass V2rayConfigUtil.isValidConfig. */
class Server2Activity : BaseServerActivity() {
    override val configType = EConfigType.CUSTOM
    override val fieldIds = listOf(R.id.et_full_content)

    /**
     * This replaces the address and port rule: a custom server needs only a config that passes
     * isValidConfig.
     */
    override fun refusal(server: AngConfig.VmessBean): Int? =
        if (V2rayConfigUtil.isValidConfig(server.fullContent)) null else R.string.toast_config_file_invalid
}

class Server3Activity : BaseServerActivity() {
    override val configType = EConfigType.SHADOWSOCKS
    override val fieldIds = listOf(R.id.et_address, R.id.et_port, R.id.et_id, R.id.et_security)
}

class Server4Activity : BaseServerActivity() {
    /**
     * security holds the user name and id the password, and they are listed in that order.
     */
    override val configType = EConfigType.SOCKS
    override val fieldIds = listOf(R.id.et_address, R.id.et_port, R.id.et_security, R.id.et_id)
}

class ServerTrojanActivity : BaseServerActivity() {
    /**
     * The request host field holds the SNI, which the trojan link carries as its sni parameter.
     */
    override val configType = EConfigType.TROJAN
    override val fieldIds = listOf(R.id.et_address, R.id.et_port, R.id.et_id, R.id.et_request_host)
}
