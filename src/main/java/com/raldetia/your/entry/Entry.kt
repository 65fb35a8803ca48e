/*
 * Routes an action string to bridge adapters. go rebuilds the list with one NativeAdapter that has
 * no web view, starts each adapter, and returns true at the first one whose handle accepts the
 * action.
 */
package com.raldetia.your.entry

import com.raldetia.your.ui.BaseActivity

object Entry {

    const val CODE_OK = 0
    const val CODE_FAILED = -1
    const val CODE_WRONG_PARAM = -2

    const val CODE_UNKNOW_API = -999

    private val bridgeAdapterList = arrayListOf<BaseBridgeAdapter>()

    fun go(activity: BaseActivity, action: String): Boolean {
        bridgeAdapterList.clear()

        bridgeAdapterList.add(NativeAdapter(activity, null))

        bridgeAdapterList.forEach {
            it.start()
        }
        bridgeAdapterList.forEach {
            if (it.handle(action)) return true
        }
        return false
    }
}
