/*
 * Handles page-level bridge commands: copy text to the clipboard, go back, reload, close the
 * activity, and register a callback for when the activity resumes. The activity passes each bridge
 * URL to handle. handle treats the URL host as the command name and replies through call, using
 * the callback id from the query. start stores this adapter on the activity so that onResume can
 * reach callResume.
 */
package com.raldetia.your.webview

import android.net.Uri
import com.raldetia.your.entry.BaseBridgeAdapter
import com.raldetia.your.log.L
import com.raldetia.your.util.Utils

class WebAdapter(val activity: WebviewActivity, webView: JSBridgeWebView) :
    BaseBridgeAdapter(activity, webView) {

    /**
     * Callback id saved by the last onResume command; each new registration replaces the previous
     * one.
     */
    private var resumeCallBack: String? = null

    override fun getHost(): String = ""

    override fun start() {
        activity.mWebBaseAdapter = this
    }

    override fun close() {
    }

    /**
     * Runs on every activity resume, so the page is notified each time, not only once.
     */
    fun callResume() {
        call(resumeCallBack, RESULT_SUCCESS, null)
    }

    /**
     * Returns true only for a bridge-scheme URL whose host is one of the five commands. Any other
     * URL returns false, and so does a thrown exception, so the next adapter may try it.
     */
    override fun handle(action: String): Boolean {
        val uri = Uri.parse(action)
        try {
            if (uri.scheme == BRIDGE_SCHEME) {
                val callbackId = uri.getQueryParameter(PARAM_CALLBACK)
                val host = uri.host
                if (host != null) {
                    when (host) {
                        COPY -> {
                            val content = uri.getQueryParameter("string")

                            // A missing or empty string reports wrong params. A clipboard failure
                            // is only logged, so no reply is sent, yet the command still counts as
                            // handled.
                            if (content.isNullOrEmpty()) {
                                call(callbackId, RESULT_WRONG_PARAMS, null)
                            } else {
                                try {
                                    Utils.setClipboard(activity, content)
                                    call(callbackId, RESULT_SUCCESS, null)
                                } catch (t: Throwable) {
                                    L.error(t)
                                }
                            }
                            return true
                        }
                        BACK -> {
                            activity.onBackDirectly()
                            call(callbackId, RESULT_SUCCESS, null)
                            return true
                        }
                        REFRESH -> {
                            mWebView!!.reload()
                            call(callbackId, RESULT_SUCCESS, null)
                            return true
                        }
                        // Replies nothing now; the reply comes later from callResume.
                        RESUME -> {
                            resumeCallBack = callbackId
                            return true
                        }
                        CLOSE -> {
                            mActivity.finish()
                            call(callbackId, RESULT_SUCCESS, null)
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            L.error(e)
        }
        return false
    }

    companion object {

        private const val COPY = "copy"
        private const val BACK = "back"
        private const val REFRESH = "refresh"
        private const val CLOSE = "close"
        private const val RESUME = "onResume"
    }
}
