/*
 * Handles oneclick action URIs natively, where the host picks the action and query parameters
 * carry its inputs. The callback parameter names the function to notify. openInBrowser hands a URL
 * to the system, webview opens one in WebviewActivity, and importViaSub stores a subscription
 * through AngConfigManager. Because Entry builds this adapter without a web view, its callbacks
 * reach no script there.
 */
package com.raldetia.your.entry

import android.net.Uri
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.log.L
import com.raldetia.your.ui.BaseActivity
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.webview.JSBridgeWebView
import com.raldetia.your.webview.WebviewActivity

class NativeAdapter(val activity: BaseActivity, webView: JSBridgeWebView?) :
    BaseBridgeAdapter(activity, webView) {

    companion object {
        private const val OPEN_IN_BROWSER = "openInBrowser"
        private const val WEBVIEW = "webview"
        const val IMPORT_VIA_SUB = "importViaSub"
    }

    override fun handle(action: String): Boolean {
        val uri = Uri.parse(action)
        try {
            // Any other scheme, or an unmatched host, falls through to return false, leaving the
            // action unhandled.
            if (uri.scheme == BRIDGE_SCHEME) {
                val callback = uri.getQueryParameter(PARAM_CALLBACK)
                when (uri.host) {
                    OPEN_IN_BROWSER -> {
                        uri.getQueryParameter("url")?.let {
                            JSBridgeWebView.sendToSystem(activity, it)
                        }
                        // Success is reported even when the url parameter is missing and nothing
                        // was opened.
                        call(callback, RESULT_SUCCESS, null)
                        return true
                    }
                    WEBVIEW -> {
                        uri.getQueryParameter("url")?.let {
                            activity.startActivity(WebviewActivity.buildIntent(activity, it, null))
                        }
                        call(callback, RESULT_SUCCESS, null)
                        return true
                    }
                    IMPORT_VIA_SUB -> {
                        val name = uri.getQueryParameter("name")
                        val subUrl = uri.getQueryParameter("url")
                        // Both name and url must be non-empty. Otherwise a wrong-params result is
                        // sent and false is returned.
                        if (name.isNullOrEmpty() || subUrl.isNullOrEmpty()){
                            call(callback, RESULT_WRONG_PARAMS, null)
                            return false
                        }
                        val webSite = uri.getQueryParameter("webSite") ?: ""
                        val icon = uri.getQueryParameter("icon") ?: ""
                        // Missing webSite or icon values become empty strings, and -1 is passed to
                        // addSubItem as given.
                        AngConfigManager.addSubItem(AngConfig.SubItemBean(remarks = name, url = subUrl, webSite = webSite, icon = icon), -1)
                        call(callback, RESULT_SUCCESS, null)
                        return true
                    }

                }
            }
        } catch (e: Exception) {
            // An exception from parsing or from an action is logged, and handle then returns
            // false.
            L.error(e)
        }
        return false
    }

    override fun close() {
    }

    override fun getHost(): String {
        return ""
    }

    override fun start() {

    }

}
