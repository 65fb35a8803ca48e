/*
 * Turns an adapter's result into a JavaScript call in the attached web view. call hands off to
 * webviewCall, which builds the argument through createCallBackParam and runs window[...](...) via
 * executeJS. Subclasses supply handle, start, close and getHost.
 */
package com.raldetia.your.entry

import android.util.Log
import com.raldetia.your.AngApplication
import com.raldetia.your.ui.BaseActivity
import com.raldetia.your.webview.JSBridgeWebView

abstract class BaseBridgeAdapter(protected val mActivity: BaseActivity, protected val mWebView: JSBridgeWebView?) : IBridgeAdapter {


    companion object {

        private const val TAG = "BaseBridgeAdapter"

        const val RESULT_SUCCESS = 0
        const val RESULT_WRONG_PARAMS = -2

        const val PARAM_CALLBACK = "callback"

        const val BRIDGE_SCHEME = "oneclick"
    }

    /**
     * Null or blank callback names are ignored. Without a web view the callback is still logged,
     * but no script runs.
     */
    private fun webviewCall(function: String?, code: Int, result: Any?) {
        function.takeUnless { it.isNullOrBlank() }?.let {
            Log.d(
                TAG,
                "Callback: function -> $function, param -> ${createCallBackParam(function, code, result)}"
            )
            mWebView?.executeJS("window${jsPropertyPath(it)}(${createCallBackParam(function, code, result)})")
        }
    }

    private fun jsPropertyPath(function: String): String {
        // Each dot-separated segment becomes a JSON-quoted bracket index, so "a.b" yields
        // ["a"]["b"] and quotes inside a segment stay within the string literal.
        return function.split('.').joinToString("") { "[${AngApplication.GSON.toJson(it)}]" }
    }

    private fun webviewCreateCallBackParam(code: Int, result: Any?): String {
        // The argument is a JSON object built from a map with keys code and result.
        return AngApplication.GSON.toJson(hashMapOf("code" to code, "result" to result))
    }

    override fun call(function: String?, code: Int, result: Any?) {
        webviewCall(function, code, result)
    }

    /**
     * The function name is accepted but not used in building the argument.
     */
    override fun createCallBackParam(function: String?, code: Int, result: Any?): String {
        return webviewCreateCallBackParam(code, result)
    }
}
