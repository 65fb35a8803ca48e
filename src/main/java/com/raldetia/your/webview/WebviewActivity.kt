/*
 * Shows a URL in a JSBridgeWebView, with a title, a loading indicator and a network error view
 * with a retry button. onCreate reads the URL and title from the intent, unwrapping a bridge deep
 * link, then syncs cookies. It then sets up the bridge adapters and web view listeners, and waits
 * for connectivity before loading. Bridge URLs from the page are offered to NativeAdapter, then
 * WebAdapter, until one handles them.
 */
package com.raldetia.your.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.raldetia.your.R
import com.raldetia.your.entry.BaseBridgeAdapter
import com.raldetia.your.entry.Entry
import com.raldetia.your.entry.NativeAdapter
import com.raldetia.your.log.L
import com.raldetia.your.net.Net
import com.raldetia.your.ui.BaseActivity
import com.raldetia.your.util.NetConnectivityObserver
import com.raldetia.your.util.isConnected
import com.raldetia.your.widget.loading.Loading
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

class WebviewActivity : BaseActivity() {

    private var mUrl: String? = null
    private var mTitle: String? = null

    /**
     * Set by WebAdapter.start during init. It stays null when init exits early on a blank URL, and
     * onResume then skips the page notification.
     */
    var mWebBaseAdapter: WebAdapter? = null
    /**
     * Connectivity subscription; it is disposed before each restart, after the first connected
     * event, and in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Order matters: onHandleBridge stops at the first adapter whose handle returns true.
     */
    private val mWebAdapterList: ArrayList<BaseBridgeAdapter> = ArrayList()

    private fun hideNetWorkError() {
        findViewById<ImageView>(R.id.network_error_image).visibility = View.GONE
        findViewById<TextView>(R.id.network_error_desc).visibility = View.GONE
        findViewById<Button>(R.id.network_error_retry).visibility = View.GONE
    }

    private fun init() {
        // Finishes before any adapter or listener is set up; onCreate still goes on to call
        // startWebView afterwards.
        if (mUrl.isNullOrBlank()) {
            finish()
            return
        }

        title = mTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mWebAdapterList.addAll(
            arrayOf<BaseBridgeAdapter>(
                NativeAdapter(this, findViewById(R.id.webview)),
                WebAdapter(this, findViewById(R.id.webview))
            )
        )

        mWebAdapterList.forEach {
            it.start()
        }

        findViewById<JSBridgeWebView>(R.id.webview)
            .saveActivity(this)
        findViewById<JSBridgeWebView>(R.id.webview)
            .setOnReceivedTitleListener(object : JSBridgeWebView.WebViewPageListener {
                override fun onTitleReceived(title: String) {
                    setTitle(title)
                }

                override fun showShareButton(url: String) {
                }

                override fun hideShareButton() {
                }
            })
        findViewById<JSBridgeWebView>(R.id.webview)
            .setWebviewListener(object : JSBridgeWebView.WebViewListener {
                override fun onPageStart() {
                    hideNetWorkError()
                }

                override fun onProgressChanged(newProgress: Int) {
                    if (newProgress < 100) {
                        findViewById<Loading>(R.id.webview_loading).visibility = View.VISIBLE
                    } else {
                        findViewById<Loading>(R.id.webview_loading).visibility = View.GONE
                    }
                }

                // Returns 0 when an adapter handled the URL. It returns CODE_UNKNOW_API otherwise,
                // including for URLs without the bridge scheme prefix.
                override fun onHandleBridge(url: String): Int {
                    L.debug(TAG, "Request: url -> $url")
                    if (url.startsWith(BaseBridgeAdapter.BRIDGE_SCHEME)) {
                        mWebAdapterList.forEach {
                            if (it.handle(url)) {
                                return 0
                            }
                        }
                    }
                    return Entry.CODE_UNKNOW_API
                }

                override fun onReceiveError(
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                }

                // Stops loading only while the activity is neither destroyed nor finishing.
                override fun onTimeOut() {
                    showNetWorkError()
                    if (!this@WebviewActivity.isDestroyed && !this@WebviewActivity.isFinishing) {
                        findViewById<JSBridgeWebView>(R.id.webview).stopLoading()
                    }

                }

                override fun onPageFinished() {
                }
            })

        // Retry restarts the connectivity wait instead of reloading the page directly.
        findViewById<Button>(R.id.network_error_retry).setOnClickListener {
            hideNetWorkError()
            startWebView()
        }
    }

    private fun initParams() {
        val url = intent.getStringExtra("url")

        val uri = Uri.parse(url)
        try {
            // A bridge-scheme deep link carries the real page in its url query parameter; a plain
            // URL is used as is. A parse failure is logged and leaves mUrl null, which makes init
            // finish the activity.
            mUrl = if (url != null && url.startsWith(BaseBridgeAdapter.BRIDGE_SCHEME)) {
                uri.getQueryParameter("url")
            } else {
                url
            }
        } catch (throwable: Throwable) {
            L.error(throwable)
        }
        mTitle = intent.getStringExtra("title")
        // If title is not set, try retrieve from deep link
        mTitle.takeUnless {
            it.isNullOrEmpty()
        } ?: run {
            mTitle = uri.getQueryParameter("title")
        }
    }

    private fun showNetWorkError() {
        findViewById<Loading>(R.id.webview_loading).visibility = View.GONE
        findViewById<ImageView>(R.id.network_error_image).visibility = View.VISIBLE
        findViewById<TextView>(R.id.network_error_desc).visibility = View.VISIBLE
        findViewById<Button>(R.id.network_error_retry).visibility = View.VISIBLE
    }

    private fun startWebView() {
        // Disposing first keeps repeated retry taps from stacking subscriptions.
        disposable?.dispose()
        disposable = NetConnectivityObserver.listenNetwork()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it.isConnected()) {
                    disposable?.dispose()
                    hideNetWorkError()
                    findViewById<JSBridgeWebView>(R.id.webview).loadUrl(mUrl ?: "")
                } else {
                    showNetWorkError()
                }
            }
    }

    override fun onBackPressed() {
        onBackDirectly()
    }

    fun onBackDirectly() {
        // Goes back in the web history first and leaves the activity only when no history remains.
        // The bridge back command and the toolbar up button both end here.
        if (findViewById<JSBridgeWebView>(R.id.webview).canGoBack()) {
            findViewById<JSBridgeWebView>(R.id.webview).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        initParams()

        Net.HELPER.syncCookie()
        init()
        startWebView()
    }

    /**
     * The web view is detached from its parent before destroy. The adapters are closed only after
     * super.onDestroy.
     */
    override fun onDestroy() {
        disposable?.dispose()
        try {
            val webView = findViewById<JSBridgeWebView>(R.id.webview)
            (webView.parent as ViewGroup).removeView(webView)
            webView.destroy()
        } catch (e: Exception) {
            L.error(e)
        }

        super.onDestroy()

        for (adapter in mWebAdapterList) {
            adapter.close()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // Cookies are synced before the web view resumes, and the page's resume callback fires
        // last.
        Net.HELPER.syncCookie()
        super.onResume()
        findViewById<JSBridgeWebView>(R.id.webview).resume()
        mWebBaseAdapter?.callResume()
    }

    companion object {

        private const val TAG = "webview"

        /**
         * Builds the intent with the url and title extras that initParams reads.
         */
        fun buildIntent(context: Context, url: String, title: String?): Intent =
            Intent(context, WebviewActivity::class.java).apply {
                putExtra("url", url)
                putExtra("title", title)
            }
    }
}
