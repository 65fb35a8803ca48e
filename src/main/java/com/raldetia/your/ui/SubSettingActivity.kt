/*
 * Lists the subscriptions with remarks above URL. Each row keeps its index in configs.subItem, so
 * a tap opens SubEditActivity at the right position even though OneClick+ is filtered out. The
 * list is rebuilt in onResume, so edits show on return.
 */
package com.raldetia.your.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import com.raldetia.your.R
import com.raldetia.your.util.AngConfigManager

/**
 * The subscriptions but OneClick+; a tap edits one, the menu adds one.
 */
class SubSettingActivity : BaseActivity() {
    private val listView by lazy { findViewById<ListView>(R.id.sub_list) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_setting)
        title = getString(R.string.title_sub_setting)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // withIndex runs before the filter, so once OneClick+ is skipped the row number and the
        // list index can differ; with OneClick+ at 0, row 0 is subItem 1.
        val subs = AngConfigManager.configs.subItem.withIndex().filter { it.value.id != AngConfigManager.ONE_CLICK_PLUS_SUB_ID }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1,
            subs.map { it.value.remarks + "\n" + it.value.url })
        listView.setOnItemClickListener { _, _, which, _ -> openEditor(subs[which].index) }
    }

    private fun openEditor(position: Int) {
        // With "from" set to "setting", saving closes the editor without opening the server list.
        startActivity(Intent(this, SubEditActivity::class.java).putExtra("position", position).putExtra("from", "setting"))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_sub_setting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.add_sub -> {
            openEditor(-1)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
