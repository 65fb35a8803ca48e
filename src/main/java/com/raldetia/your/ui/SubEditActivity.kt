/*
 * Fills the two fields from the subscription at position and, on save, writes it back through
 * addSubItem and then starts a fetch of the subscriptions. Deleting stops the running service
 * first when the active server belongs to that subscription, then removes the subscription and its
 * servers.
 */
package com.raldetia.your.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.raldetia.your.R
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.extension.startActivity
import com.raldetia.your.extension.toast
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.Utils

/**
 * Edits one subscription (extra "position" in configs.subItem, -1 for a new one); saving stores
 * it and fetches its servers; deleting removes it and its servers. Opened from the add-server
 * screen ("from" = "entry"), saving then goes on to the server list.
 */
class SubEditActivity : BaseActivity() {
    /**
     * Lazy because intent is not set yet when the activity object is constructed.
     */
    private val position by lazy { intent.getIntExtra("position", -1) }
    private val remarks by lazy { findViewById<EditText>(R.id.et_remarks) }
    private val url by lazy { findViewById<EditText>(R.id.et_url) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_edit)
        title = getString(R.string.title_sub_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        AngConfigManager.configs.subItem.getOrNull(position)?.let {
            remarks.setText(it.remarks)
            url.setText(it.url)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Reuses the server editor's menu with its save and delete items; delete is shown only for
        // an existing subscription.
        menuInflater.inflate(R.menu.menu_server, menu)
        menu.findItem(R.id.del_config).isVisible = position >= 0
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.save_config -> {
            saveSub()
            true
        }
        R.id.del_config -> {
            // position is 0 or more here, since delete is hidden for a new subscription.
            AlertDialog.Builder(this).setMessage(R.string.del_config_comfirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val subid = AngConfigManager.configs.subItem[position].id
                    if (AngConfigManager.isRunning() && AngConfigManager.currConfigSubId() == subid) Utils.stopVService(this)
                    AngConfigManager.removeSubItemAndServers(subid)
                    finish()
                }.show()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun saveSub() {
        val subUrl = url.text.toString().trim()
        if (subUrl.isEmpty()) {
            toast(R.string.toast_empty_url)
            return
        }
        // The copy keeps the id, so servers already fetched under that subid stay linked to it;
        // the stored contentHash is set to empty.
        val subItem = AngConfigManager.configs.subItem.getOrNull(position)?.copy(contentHash = "") ?: AngConfig.SubItemBean()
        subItem.remarks = remarks.text.toString().trim()
        subItem.url = subUrl
        AngConfigManager.addSubItem(subItem, position)
        // This refreshes every subscription except OneClick+, not just this one. The callback may
        // run after the screen has finished, and toast needs no activity.
        AngConfigManager.importConfigViaSubExcludeOneClick { count ->
            if (count > 0) toast(R.string.subscriptions_updated)
        }
        // Shown at once, before any fetch result arrives.
        toast(R.string.toast_success)
        // Only the add-server screen passes "entry"; from settings the editor just closes.
        if (intent.getStringExtra("from") == "entry") {
            startActivity(this, ServerListActivity::class)
        }
        finish()
    }
}
