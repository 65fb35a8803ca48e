/*
 * A list screen built on ServerListRecyclerAdapter with one sticky-header decoration. A touch
 * listener sends header taps to the adapter, and a data observer keeps the cached header views in
 * step with the data. onResume reloads from AngConfigManager every time the screen returns. Edit
 * mode lives in the adapter: the menu has items only in edit mode and is rebuilt through
 * invalidateOptionsMenu after each change of mode.
 */
package com.raldetia.your.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raldetia.your.R
import com.raldetia.your.extension.toast
import com.raldetia.your.util.AngConfigManager
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

/**
 * The servers, grouped under sticky subscription headers. A tap makes a server active, a tap on a
 * header opens its subscription's website; a long press starts the multi-select whose menu deletes
 * the chosen servers.
 */
class ServerListActivity : BaseActivity() {
    private val adapter by lazy { ServerListRecyclerAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_list)
        title = getString(R.string.title_server_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The touch listener and the data observer share this one decoration, so both see the same
        // headers.
        val headers = StickyRecyclerHeadersDecoration(adapter)
        recyclerView.addItemDecoration(headers)
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // A finger-down on a header takes the gesture from the rows, so the finger-up comes here.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) =
                e.actionMasked == MotionEvent.ACTION_DOWN && headers.findHeaderPositionUnder(e.x.toInt(), e.y.toInt()) != -1

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                val position = headers.findHeaderPositionUnder(e.x.toInt(), e.y.toInt())
                // Acts only on finger-up and only when it lands on a header; -1 means no header is
                // under the finger.
                if (e.actionMasked == MotionEvent.ACTION_UP && position != -1)
                    adapter.onHeaderClick(headers.getHeaderView(rv, position), position, adapter.getHeaderId(position))
            }
        })
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // The decoration caches header views, and this clears them whenever the adapter
            // reports a full change.
            override fun onChanged() = headers.invalidateHeaders()
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return so that edits made on other screens show up.
        adapter.updateConfigList()
        toggleView()
    }

    /** Shows the empty state when there is no server. */
    fun toggleView() {
        val empty = AngConfigManager.configs.vmess.isEmpty()
        findViewById<View>(R.id.empty_view).visibility = if (empty) View.VISIBLE else View.GONE
        findViewById<View>(R.id.recycler_view).visibility = if (empty) View.GONE else View.VISIBLE
    }

    /**
     * Enters the adapter's edit mode and rebuilds the menu so its items appear.
     */
    fun edit() {
        adapter.edit()
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Outside edit mode no items are inflated, but returning true still keeps the (empty)
        // menu.
        if (adapter.isEdit) menuInflater.inflate(R.menu.menu_server_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.delete_selected -> {
            // After the toast, the callback leaves edit mode, reloads the list and refreshes the
            // empty state and the menu, whether the delete succeeded or not.
            adapter.deleteSelected { success ->
                toast(if (success) R.string.toast_success else R.string.toast_failure)
                adapter.exitEdit()
                adapter.updateConfigList()
                toggleView()
                invalidateOptionsMenu()
            }
            true
        }
        R.id.exit_edit -> {
            adapter.exitEdit()
            invalidateOptionsMenu()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
