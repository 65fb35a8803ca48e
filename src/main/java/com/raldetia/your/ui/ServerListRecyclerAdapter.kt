/*
 * Shows the servers in AngConfigManager.configs.vmess as a list with sticky subscription headers,
 * and lets the user pick, share, edit or delete them. updateConfigList flattens the stored list
 * into dataListOfView: servers with no known subscription come first, then subscription servers,
 * with a subid String row put in before each new group. Each server is also mapped to its index in
 * the stored list through indexMapOfOriginalData. Binding and every click handler use that stored
 * index with AngConfigManager, so updateConfigList must run before any bind. Edit mode collects
 * guid to stored-index pairs in editSelectedMap for a batch delete.
 */
package com.raldetia.your.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.raldetia.your.R
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.dto.EConfigType
import com.raldetia.your.extension.toast
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.Utils
import com.raldetia.your.webview.JSBridgeWebView
import com.raldetia.your.widget.ServerType
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class ServerListRecyclerAdapter(val activity: Activity) :
    RecyclerView.Adapter<ServerListRecyclerAdapter.BaseViewHolder>(), StickyRecyclerHeadersAdapter<ServerListRecyclerAdapter.ServerListSubTitleViewHolder> {

    /**
     * The two row kinds in dataListOfView: a server row or a subscription title row.
     */
    companion object {
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_SUBNAME = 2
    }

    var isEdit: Boolean = false
    /**
     * The active server, taken from configs.index during updateConfigList; deleteSelected reads
     * its guid to decide whether the running service must stop.
     */
    private var selectedItem: AngConfig.VmessBean? = null
    /**
     * The wrapper of the row last bound at selectedIndexOfView, so a tap on another row can clear
     * its selected state without a rebind.
     */
    internal var selectedWrapper: ConstraintLayout? = null
    internal var mActivity: Activity = activity
    /**
     * View position of selectedItem, or -1 when no server is active or it is not in the list.
     */
    internal var selectedIndexOfView = -1
    internal var dataListOfView = ArrayList<Any>() // VmessBean or String
    /**
     * Maps each server object to its position in configs.vmess, because view positions are shifted
     * by title rows and by the reordering of ungrouped servers.
     */
    private var indexMapOfOriginalData = HashMap<AngConfig.VmessBean, Int>()
    /**
     * Keyed by guid, with the stored index as value; deleteSelected passes the values to
     * removeServers.
     */
    internal var editSelectedMap = HashMap<String?, Int>()

    init {
        updateConfigList()
    }

    /**
     * Finds the view position of a stored index by scanning dataListOfView for that server. If the
     * server is not found, the stored index is returned unchanged. The index must be valid for
     * configs.vmess, or the lookup throws.
     */
    private fun convert2PositionOfView(indexInOriginData: Int): Int {
        val item = AngConfigManager.configs.vmess[indexInOriginData]
        dataListOfView.forEachIndexed { index, any ->
            if (any == item)
                return index
        }
        return indexInOriginData
    }

    /**
     * The OneClick+ subscription always gets the fixed label; any other subid gets the remarks of
     * the first matching item. An empty result makes updateConfigList and getHeaderId treat the
     * server as ungrouped.
     */
    private fun findNameOfSubId(subid: String, subItems: List<AngConfig.SubItemBean>): String {
        subItems.forEach {
            if (it.id == subid && subid == AngConfigManager.ONE_CLICK_PLUS_SUB_ID)
                return "OneClick+"

            if (it.id == subid)
                return it.remarks
        }
        return ""
    }

    /**
     * Works like findNameOfSubId but returns the item's webSite field; an empty result hides the
     * header's browser button.
     */
    private fun findWebsiteOfSubId(subid: String, subItems: List<AngConfig.SubItemBean>): String {
        subItems.forEach {
            if (it.id == subid && subid == AngConfigManager.ONE_CLICK_PLUS_SUB_ID)
                return "OneClick+"

            if (it.id == subid)
                return it.webSite
        }
        return ""
    }

    /**
     * AngConfigManager returns 0 on success; any other value shows the failure toast.
     */
    internal fun shareFullContent(position: Int) {
        if (AngConfigManager.shareFullContent2Clipboard(position) == 0) {
            toast(R.string.toast_success)
        } else {
            toast(R.string.toast_failure)
        }
    }

    /**
     * Does nothing when no row is checked. Otherwise it stops the service first if the active
     * server is among those being deleted, then reports the removal result to the caller.
     */
    fun deleteSelected(callback: (Boolean) -> Unit) {
        if (editSelectedMap.isNotEmpty()) {
            AlertDialog.Builder(activity).setMessage(R.string.del_config_comfirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (AngConfigManager.isRunning() && editSelectedMap.containsKey(selectedItem?.guid))
                        Utils.stopVService(activity)

                    if (AngConfigManager.removeServers(editSelectedMap.values) == 0)
                        callback(true) // 成功
                    else
                        callback(false)

                }.show()

        }
    }

    fun edit() {
        isEdit = true
        // Every row must rebind to swap its action buttons for a checkbox.
        notifyDataSetChanged()
    }

    fun exitEdit() {
        isEdit = false
        // Clears the checked set so the next edit session starts empty.
        editSelectedMap.clear()
        notifyDataSetChanged()
    }

    /**
     * A title row and the servers under it share the same id, the absolute hash of their subid, so
     * they share one sticky header. Ungrouped servers, including those whose subid names no known
     * item, all get -1L.
     */
    override fun getHeaderId(position: Int): Long {
        return if (dataListOfView[position] is String)
            abs((dataListOfView[position] as String).hashCode().toLong())
        else
            if ((dataListOfView[position] as AngConfig.VmessBean).subid.length > 0 && findNameOfSubId(
                    (dataListOfView[position] as AngConfig.VmessBean).subid,
                    AngConfigManager.configs.subItem
                ).length > 0
            ) {
                abs((dataListOfView[position] as AngConfig.VmessBean).subid.hashCode().toLong())
            } else {
                -1L
            }
    }

    override fun getItemCount() = dataListOfView.size

    /**
     * String entries are the subid title rows put in by updateConfigList.
     */
    override fun getItemViewType(position: Int): Int {
        return if (dataListOfView[position] is String) {
            VIEW_TYPE_SUBNAME
        } else {
            VIEW_TYPE_ITEM
        }
    }

    /**
     * Works on a title row or a server row, taking the subid from either. The OneClick+ group
     * shows an image in place of the text title. Other groups show the subscription name, plus a
     * browser button when a website is set.
     */
    override fun onBindHeaderViewHolder(holder: ServerListSubTitleViewHolder, position: Int) {
        val subid = if (dataListOfView[position] is String) {
            (dataListOfView[position] as String)
        } else {
            (dataListOfView[position] as AngConfig.VmessBean).subid
        }

        if (subid == AngConfigManager.ONE_CLICK_PLUS_SUB_ID) {
            holder.sub_title_one_click_plus.visibility = View.VISIBLE
            holder.sub_title.visibility = View.GONE
        } else {
            holder.sub_title_one_click_plus.visibility = View.GONE
            holder.sub_title.visibility = View.VISIBLE
            holder.sub_title.text = findNameOfSubId(subid, AngConfigManager.configs.subItem)
            val url = findWebsiteOfSubId(subid, AngConfigManager.configs.subItem)
            if (url.isNullOrEmpty()) {
                holder.sub_title_open_in_browser.visibility = View.GONE
            } else {
                holder.sub_title_open_in_browser.visibility = View.VISIBLE

                holder.sub_title_open_in_browser.setOnClickListener {
                    JSBridgeWebView.sendToSystem(activity, url)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, positionOfView: Int) {
        when (holder) {
            is ServerListViewHolder -> {
                // Only server objects reach this branch. The map lookup depends on
                // updateConfigList having indexed this exact object.
                val item = dataListOfView[positionOfView] as AngConfig.VmessBean
                val index = indexMapOfOriginalData[item]!!
                val configType = EConfigType.fromInt(item.configType)

                val remarks = item.remarks
                // testResult must be blank or a whole number. Blank counts as 0, which shows no
                // latency.
                val itemTestResult = if (!item.testResult.isNullOrBlank()) {
                    item.testResult.toLong()
                } else {
                    0L
                }

                holder.name.text = remarks

                if (positionOfView == selectedIndexOfView)
                    selectedWrapper = holder.wrapper

                // The selected state is set on every bind because recycled views may carry another
                // row's state.
                holder.wrapper.dispatchSetSelected(positionOfView == selectedIndexOfView)

                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                // Colour bands: below 0 shows Timeout, 1 to 100 ms is the first colour, 101 to 300
                // ms the second, and anything higher the third. For example, "250" is shown as
                // "250ms" in the second colour.
                if (itemTestResult < 0) {
                    holder.test_result.text = "Timeout"
                    holder.test_result.setTextColor(Color.parseColor("#999999"))
                } else if (itemTestResult == 0L) {
                    holder.test_result.text = ""
                } else if (itemTestResult <= 100) {
                    holder.test_result.text = item.testResult + "ms"
                    holder.test_result.setTextColor(Color.parseColor("#77BA45"))
                } else if (itemTestResult <= 300) {
                    holder.test_result.text = item.testResult + "ms"
                    holder.test_result.setTextColor(Color.parseColor("#FF9D00"))
                } else {
                    holder.test_result.text = item.testResult + "ms"
                    holder.test_result.setTextColor(Color.parseColor("#DD0000"))
                }

                // Tapping a row makes it the active server and closes the screen. If the service
                // is stopped, only the active index changes. If it is running on another server,
                // the service is stopped, the new server is set, and the service restarts 500 ms
                // later on the main thread. Tapping the server that is already running changes
                // nothing before finish.
                holder.wrapper.setOnClickListener {
                    // 取消之前的选中状态
                    selectedWrapper?.dispatchSetSelected(false)

                    // 设置新的选中状态
                    holder.wrapper.dispatchSetSelected(true)

                    if (!AngConfigManager.isRunning()) {
                        AngConfigManager.setActiveServer(index)
                    } else if (index != AngConfigManager.configs.index) {
                        Utils.stopVService(mActivity)
                        AngConfigManager.setActiveServer(index)
                        Flowable.timer(500, TimeUnit.MILLISECONDS)
                            .onBackpressureLatest()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { Utils.startVService(mActivity) }
                    }
                    mActivity.finish()
                }

                // OneClick+ servers cannot be shared, edited, removed or checked, so their
                // controls and long-press are removed.
                if (item.subid == AngConfigManager.ONE_CLICK_PLUS_SUB_ID) {
                    holder.type.setTypes(listOf(Pair(EConfigType.ONECLICKPLUS, "OneClick+")))
                    holder.layout_share.visibility = View.GONE
                    holder.layout_edit.visibility = View.GONE
                    holder.layout_remove.visibility = View.GONE
                    holder.checkbox.visibility = View.GONE
                    holder.wrapper.setOnLongClickListener(null)


                    // Clickability is set again here because a recycled view may have been made
                    // unclickable while in edit mode.
                    if (!isEdit) {
                        holder.wrapper.isClickable = true
                    } else {
                        // Clears the select listener set above, so OneClick+ rows ignore taps
                        // during edit mode.
                        holder.wrapper.setOnClickListener(null)
                        holder.wrapper.isClickable = false
                    }
                } else {
                    holder.type.setTypes(listOf(Pair(configType, null)))

                    holder.layout_share.setOnClickListener {
                        // Opens a full-width dialog anchored to the bottom of the screen with
                        // three choices: QR code, clipboard, cancel.
                        val dialog = Dialog(activity)
                        dialog.setContentView(R.layout.layout_share_server)
                        dialog.window?.apply {
                            // 设置窗口位置在底部
                            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                            // 设置宽度为屏幕宽度
                            setLayout(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            setBackgroundDrawableResource(R.color.transparent) // 透明背景
                            setWindowAnimations(R.style.ActionSheetAnimationStyle) // 自定义动画
                        }
                        dialog.findViewById<View>(R.id.share_method_qr_code).setOnClickListener {
                            // CUSTOM configs are copied in full to the clipboard in place of a QR
                            // code; other types show a QR code in an alert dialog.
                            if (configType == EConfigType.CUSTOM) {
                                shareFullContent(index)
                            } else {
                                val ivQcode = mActivity.layoutInflater.inflate(R.layout.item_qrcode, null)
                                ivQcode.findViewById<ImageView>(R.id.iv_qcode).setImageBitmap(AngConfigManager.share2QRCode(index))
                                AlertDialog.Builder(mActivity).setView(ivQcode).show()
                            }
                            dialog.dismiss()
                        }
                        dialog.findViewById<View>(R.id.share_method_export_to_clipboard).setOnClickListener {
                            if (AngConfigManager.share2Clipboard(index) == 0) {
                                toast(R.string.toast_success)
                            } else {
                                toast(R.string.toast_failure)
                            }
                            dialog.dismiss()
                        }
                        dialog.findViewById<View>(R.id.share_method_cancel).setOnClickListener {
                            dialog.dismiss()
                        }

                        dialog.show()
                    }
                    holder.layout_edit.setOnClickListener {
                        // Each editor screen gets the stored index under "position" and is chosen
                        // by config type; any other type only shows a toast.
                        val intent = Intent().putExtra("position", index)
                        when (configType) {
                            EConfigType.CUSTOM ->
                                mActivity.startActivity(intent.setClass(mActivity, Server2Activity::class.java))
                            EConfigType.VMESS ->
                                mActivity.startActivity(intent.setClass(mActivity, ServerActivity::class.java))
                            EConfigType.SHADOWSOCKS ->
                                mActivity.startActivity(intent.setClass(mActivity, Server3Activity::class.java))
                            EConfigType.SOCKS ->
                                mActivity.startActivity(intent.setClass(mActivity, Server4Activity::class.java))
                            EConfigType.TROJAN ->
                                mActivity.startActivity(intent.setClass(mActivity, ServerTrojanActivity::class.java))
                            else ->
                                toast(R.string.unsupported_server_type)
                        }
                    }

                    holder.layout_remove.setOnClickListener {
                        AlertDialog.Builder(activity).setMessage(R.string.del_config_comfirm)
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                if (AngConfigManager.isRunning() && selectedIndexOfView == positionOfView)
                                    Utils.stopVService(activity)

                                // The list is rebuilt and rebound whole: the last server of a
                                // group takes the group's title row with it.
                                if (AngConfigManager.removeServer(index) == 0) {
                                    updateConfigList()
                                    (activity as ServerListActivity).toggleView()
                                }
                            }.show()

                    }

                    // A long press outside edit mode checks this row first, then asks
                    // ServerListActivity to enter edit mode. It returns true so the press is
                    // consumed and no click follows.
                    holder.wrapper.setOnLongClickListener {
                        if (!isEdit && activity is ServerListActivity) {
                            editSelectedMap[item.guid] = index
                            activity.edit()
                        }
                        true

                    }


                    if (isEdit) {
                        // In edit mode a tap toggles the row's guid in the checked set, and a full
                        // rebind redraws every checkbox.
                        holder.wrapper.setOnClickListener {
                            if (editSelectedMap.containsKey(item.guid)) {
                                editSelectedMap.remove(item.guid)
                            } else {
                                editSelectedMap[item.guid] = index
                            }
                            notifyDataSetChanged()
                        }

                        holder.layout_share.visibility = View.GONE
                        holder.layout_edit.visibility = View.GONE
                        holder.layout_remove.visibility = View.GONE
                        holder.checkbox.visibility = View.VISIBLE

                        if (editSelectedMap.containsKey(item.guid)) {
                            // The active row gets its own checked icon variant, separate from
                            // other checked rows.
                            if (positionOfView == selectedIndexOfView) {
                                holder.checkbox.setImageResource(R.drawable.ic_checkbox_checked_white)
                            } else {
                                holder.checkbox.setImageResource(R.drawable.ic_checkbox_checked_black)
                            }
                        } else {
                            holder.checkbox.setImageResource(R.drawable.ic_checkbox_unchecked)
                        }
                    } else {
                        // All three actions must be made visible again, because a recycled view
                        // may have been hidden by edit mode or by a OneClick+ row.
                        holder.layout_share.visibility = View.VISIBLE
                        holder.layout_edit.visibility = View.VISIBLE
                        holder.layout_remove.visibility = View.VISIBLE
                        holder.checkbox.visibility = View.GONE
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Return the view holder
     */
    override fun onCreateHeaderViewHolder(parent: ViewGroup?): ServerListSubTitleViewHolder {

        // The parent is nullable in this interface, so the context is read through a safe call.
        return ServerListSubTitleViewHolder(
            LayoutInflater.from(parent?.context).inflate(
                R.layout.item_recycler_server_list_sticky_title, parent, false
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            // Inline title rows use their own layout. onBindViewHolder binds nothing into them, so
            // only the sticky header shows the subscription name.
            VIEW_TYPE_SUBNAME -> ServerListSubTitleViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_recycler_server_list_title, parent, false
                )
            )
            else -> ServerListViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_recycler_server_list, parent, false
                )
            )
        }
    }

    /**
     * A common supertype that lets one adapter hold both server rows and title rows.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Looks up each child view once, so binding does not search the layout again.
     */
    class ServerListViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val wrapper: ConstraintLayout = itemView.findViewById(R.id.wrapper)
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val type: ServerType = itemView.findViewById(R.id.server_type)
        val test_result: TextView = itemView.findViewById(R.id.tv_test_result)
        val layout_edit: LinearLayout = itemView.findViewById(R.id.layout_edit)
        val layout_share = itemView.findViewById<LinearLayout>(R.id.layout_share)
        val layout_remove: LinearLayout = itemView.findViewById(R.id.layout_remove)
        val checkbox: ImageView = itemView.findViewById(R.id.checkbox)
    }

    /**
     * Used both for the sticky header and for the inline title rows created by onCreateViewHolder.
     */
    class ServerListSubTitleViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val sub_title: TextView = itemView.findViewById(R.id.sub_title)
        val sub_title_one_click_plus: ImageView = itemView.findViewById(R.id.sub_title_one_click_plus)
        val sub_title_open_in_browser: ImageView = itemView.findViewById(R.id.sub_title_open_in_browser)
    }

    /**
     * Takes the subid of the row under the header, whether title or server, and opens that
     * subscription's website if one is set.
     */
    fun onHeaderClick(header: View, position: Int, headerId: Long) {
        val subid = if (dataListOfView[position] is String) {
            (dataListOfView[position] as String)
        } else {
            (dataListOfView[position] as AngConfig.VmessBean).subid
        }

        val url = findWebsiteOfSubId(subid, AngConfigManager.configs.subItem)
        if (!url.isNullOrEmpty()) {
            JSBridgeWebView.sendToSystem(activity, url)
        }
    }

    /**
     * Rebuilds the whole view list from the stored configs. For example, with vmess [A(s1), B(no
     * sub), C(s1), D(s2)], the list becomes [B, "s1", A, C, "s2", D]. A and C share one title
     * because only subscription servers update previousSubId. With configs.index 0,
     * selectedIndexOfView becomes 2.
     */
    fun updateConfigList(notify: Boolean = true) {
        dataListOfView.clear()
        indexMapOfOriginalData.clear()
        selectedItem = null
        selectedIndexOfView = -1

        val config = AngConfigManager.configs
        if (config.vmess.isNotEmpty()) {
            val subItem = config.subItem

            // An out-of-range active index is reset to -1, so selectedItem is null and no row is
            // shown as selected.
            if (config.index < 0 || config.index >= config.vmess.size)
                config.index = -1

            selectedItem = config.vmess.getOrNull(config.index)

            val vmessWithoutSub = ArrayList<AngConfig.VmessBean>()
            val vmessNorm = ArrayList<Any>()
            // A subid that shows up again after another group starts gets a second title row.
            var previousSubId = ""

            config.vmess.forEachIndexed { index, vmessBean ->
                indexMapOfOriginalData.put(vmessBean, index)
                if (vmessBean.subid.isNullOrEmpty() || findNameOfSubId(
                        vmessBean.subid,
                        subItem
                    ).isNullOrEmpty()
                ) {
                    vmessWithoutSub.add(vmessBean)
                } else {
                    // 订阅项：subid 与上一项不同时，先插入 subid 作为分组标题
                    if (previousSubId != vmessBean.subid) {
                        vmessNorm.add(vmessBean.subid)
                        previousSubId = vmessBean.subid
                    }
                    vmessNorm.add(vmessBean)
                }
            }

            dataListOfView.addAll(vmessWithoutSub)
            dataListOfView.addAll(vmessNorm)

            // Finds where the active server landed after the reordering.
            dataListOfView.forEachIndexed { index, it ->
                if (it == selectedItem)
                    selectedIndexOfView = index
            }
        }

        if (notify)
            notifyDataSetChanged()
    }

    /**
     * 刷新从该位置到列表末尾的所有项；isPositionOfView 为 false 时 index 为原始数据下标
     */
    fun updateSelectedItem(index: Int, isPositionOfView: Boolean = false) {
        var position = index

        if (!isPositionOfView)
            // The position from convert2PositionOfView falls back to the stored index when the
            // server is missing from the view list.
            position = convert2PositionOfView(index)

        // Example: stored index 0 is at view position 2 in a list of six, so rows 2 to 5 are
        // refreshed (count 4).
        notifyItemRangeChanged(position, itemCount - position)
    }
}
