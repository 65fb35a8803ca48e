/*
 * A WebView with JavaScript and DOM storage on, and with its client callbacks routed to two
 * optional listeners. Navigation goes through handleUrl, which keeps bridge URLs from loading and
 * passes them to onHandleBridge. The answered flag, set by executeJS, decides whether the returned
 * code still has to be sent back through the activity's adapter. Each page start restarts a single
 * delayed timeOut runnable, and page finish and destroy cancel it. saveActivity must be called for
 * the file chooser to use the activity and for the adapter fallback to work at all.
 */
package com.raldetia.your.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.raldetia.your.entry.BaseBridgeAdapter
import java.lang.ref.WeakReference

/**
 * A WebView whose "oneclick://" navigations go to WebViewListener.onHandleBridge instead of
 * loading, whose file chooser goes through WebViewEntry, and which reports a page that has not
 * finished loading after TIMEOUT_MS through onTimeOut.
 */
@SuppressLint("SetJavaScriptEnabled")
class JSBridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface WebViewPageListener {
        fun onTitleReceived(title: String)
        fun showShareButton(url: String)
        fun hideShareButton()
    }

    interface WebViewListener {
        fun onPageStart()
        fun onProgressChanged(newProgress: Int)
        fun onHandleBridge(url: String): Int
        fun onReceiveError(errorCode: Int, description: String, failingUrl: String)
        fun onTimeOut()
        fun onPageFinished()
    }

    /**
     * The activity is held weakly so the view never keeps a finished activity alive.
     */
    private var activity: WeakReference<Activity>? = null
    private var pageListener: WebViewPageListener? = null
    private var webviewListener: WebViewListener? = null
    /** Whether a script ran since the last bridge call, that is whether an adapter answered it. */
    private var answered = false
    private val timeOut = Runnable { webviewListener?.onTimeOut() }

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(request.url.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(url)

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The old timer is removed before posting, so a new page start restarts the full
                // TIMEOUT_MS instead of stacking runnables.
                removeCallbacks(timeOut)
                postDelayed(timeOut, TIMEOUT_MS)
                webviewListener?.onPageStart()
            }

            override fun onPageFinished(view: WebView, url: String) {
                removeCallbacks(timeOut)
                webviewListener?.onPageFinished()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors for subresources such as images are ignored; only a failing main page
                // reaches the listener.
                if (request.isForMainFrame) {
                    webviewListener?.onReceiveError(error.errorCode, error.description.toString(), request.url.toString())
                }
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                webviewListener?.onProgressChanged(newProgress)
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                pageListener?.onTitleReceived(title)
            }

            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
            ): Boolean {
                // Without a saved activity the view's own context is used; returning true tells
                // the WebView the callback will be answered later.
                WebViewEntry.showFileChooserForWebview(activity?.get() ?: context, filePathCallback, fileChooserParams)
                return true
            }
        }
    }

    /**
     * Bridge links are handed on and never loaded. A call that no adapter answered gets the
     * listener's code when it is not 0, through the activity's WebAdapter.
     */
    private fun handleUrl(url: String): Boolean {
        // Other URLs return false so the WebView loads them itself.
        if (!url.startsWith(BaseBridgeAdapter.BRIDGE_SCHEME)) return false
        answered = false
        val code = webviewListener?.onHandleBridge(url) ?: 0
        // The flag is cleared before the listener runs, so it is true here only if executeJS ran
        // during onHandleBridge. For example, a listener that returns 2 without running a script
        // makes the adapter call the page's callback with 2. A non-hierarchical URL has no query,
        // so the callback name is then null.
        if (code != 0 && !answered) {
            (activity?.get() as? WebviewActivity)?.mWebBaseAdapter?.call(Uri.parse(url).takeIf { it.isHierarchical }?.getQueryParameter(BaseBridgeAdapter.PARAM_CALLBACK), code)
        }
        return true
    }

    fun saveActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun setOnReceivedTitleListener(listener: WebViewPageListener) {
        pageListener = listener
    }

    fun setWebviewListener(listener: WebViewListener) {
        webviewListener = listener
    }

    fun executeJS(js: String) {
        // The flag is set when the call is made, not when the script later runs on the UI thread.
        answered = true
        post { evaluateJavascript(js, null) }
    }

    fun resume() {
        onResume()
    }

    override fun destroy() {
        // The pending timeout is cancelled so onTimeOut can't fire for a destroyed view.
        removeCallbacks(timeOut)
        super.destroy()
    }

    companion object {
        const val TIMEOUT_MS = 30_000L

        fun sendToSystem(context: Context, url: String) {
            // FLAG_ACTIVITY_NEW_TASK lets callers pass a context that is not an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
