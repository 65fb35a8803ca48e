package com.raldetia.your

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.raldetia.your.model.AppProtocol
import com.raldetia.your.net.Net
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.NetChangeReceiver
import com.raldetia.your.util.NetConnectivityObserver
import com.raldetia.your.util.NetConnectivityStateUtil
import com.raldetia.your.util.NetState
import com.raldetia.your.util.Utils
import com.raldetia.your.webview.FileChooserProxyActivity
import com.raldetia.your.webview.JSBridgeWebView
import com.raldetia.your.webview.WebviewActivity
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.processors.FlowableProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class WebviewTest : RobolectricTest() {
    /**
     * The controller is kept so tests can move the activity through pause, resume and destroy.
     */
    private lateinit var controller: ActivityController<WebviewActivity>
    /**
     * Read through the controller each time, so after a second open() both getters refer to the
     * new activity.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<JSBridgeWebView>(R.id.webview)

    private fun open(url: String = "https://page.example/") {
        controller = Robolectric.buildActivity(WebviewActivity::class.java, WebviewActivity.buildIntent(app, url, "Page")).setup()
        idle()
    }

    /** Follows a link inside the page, as a tap on it would, and returns what the page was answered. */
    private fun bridge(link: String): String? {
        // The link must be taken over by the client instead of being loaded as a page.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun opensTheUrlOnceConnectedWithItsTitle() {
        open()
        assertEquals("https://page.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals("Page", activity.title)
        // The cookie set for RELEASE_DOMAIN starts with "UA-INFO=".
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(Net.HELPER.RELEASE_DOMAIN).startsWith("UA-INFO="))
        // A title reported by the page replaces the one from the intent.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Loaded")
        assertEquals("Loaded", activity.title)
    }

    @Test
    fun copyAnswersTheCallbackAndAMissingOrEmptyStringIsWrong() {
        open()
        // The callback name becomes a window[...] lookup, and the string is copied to the
        // clipboard.
        assertEquals("window[\"cb\"]({\"code\":0})", bridge("oneclick://copy?string=hello&callback=cb"))
        assertEquals("hello", Utils.getClipboard(app))
        val wrong = bridge("oneclick://copy?callback=cb")
        // Without the string parameter the answer carries code -2.
        assertTrue(wrong!!.contains("\"code\":-2"))
        // A link without "//" leaves the last evaluated script as it was after the previous call,
        // and the clipboard keeps "hello".
        assertEquals(wrong, bridge("oneclick:copy?string=x&callback=cb.copied"))
        assertEquals("hello", Utils.getClipboard(app))
        // An empty string counts as missing.
        assertTrue(bridge("oneclick://copy?string=&callback=cb")!!.contains("\"code\":-2"))
    }

    @Test
    fun navigationCallsRunOnTheActivityAndTheWebView() {
        open()
        bridge("oneclick://refresh?callback=r")
        // refresh reloads the page once.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // This answer waits for the activity's next resume. A dotted callback becomes one nested
        // lookup per part, as the check below shows.
        bridge("oneclick://onResume?callback=back.resumed")
        controller.pause().resume()
        idle()
        assertEquals("window[\"back\"][\"resumed\"]({\"code\":0})", shadowOf(webView).lastEvaluatedJavascript)
        // The percent-encoded url is decoded before it goes to the browser's VIEW intent.
        bridge("oneclick://openInBrowser?url=https%3A%2F%2Fsite.example&callback=o")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://site.example", browser.action to browser.dataString)
        // The webview call opens another web page screen with the url in its "url" extra.
        bridge("oneclick://webview?url=https%3A%2F%2Fother.example")
        assertEquals("https://other.example", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        bridge("oneclick://back?callback=b")
        assertTrue(activity.isFinishing)
        // back has finished the activity, so a new one is opened to test close.
        open()
        bridge("oneclick://close?callback=c")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun importViaSubAddsTheSubscriptionOrAnswersWrongParamsAndAnUnknownCallGetsMinus999() {
        open()
        // The subscription is stored with the decoded URL and the given name.
        assertTrue(bridge("oneclick://importViaSub?name=P&url=http%3A%2F%2F127.0.0.1%3A9%2Fs&callback=i")!!.contains("\"code\":0"))
        assertEquals("P" to "http://127.0.0.1:9/s", AngConfigManager.configs.subItem.single().let { it.remarks to it.url })
        // Without a url the call answers -2, and no second subscription is added.
        assertTrue(bridge("oneclick://importViaSub?name=P&callback=i")!!.contains("\"code\":-2"))
        assertEquals(1, AngConfigManager.configs.subItem.size)
        // share is not a known call, so it answers -999.
        assertEquals("window[\"s\"]({\"code\":-999})", bridge("oneclick://share?callback=s"))
    }

    @Test
    fun aLinkParameterIsSplitAtItsFirstEqualsSignAndABarePieceParses() {
        val link = AppProtocol("oneclick://importViaSub?key=c2Vj=&=&&callback=cb")
        // "key=c2Vj=" is split at its first '=' only, so the value keeps its trailing '='. The
        // bare "=" and the empty piece between "&&" do not stop callback from being read.
        assertEquals("c2Vj=" to "cb", link.getParam("key") to link.getParam("callback"))
    }

    @Test
    fun aNetworkListenerMayLeaveInItsCallback() {
        val current = NetConnectivityStateUtil.getInstance(app).getNetType()
        // mCurrentType is the last network type the receiver saw. Each round sets it to some other
        // type, so every broadcast counts as a change.
        val last = NetChangeReceiver::class.java.getDeclaredField("mCurrentType").apply { isAccessible = true }
        val heard = mutableListOf<NetState>()
        lateinit var once: (NetState) -> Unit
        // lateinit lets the lambda refer to itself and unregister from inside its own callback.
        once = { heard.add(it); NetChangeReceiver.unregisterNetStateListener(once) }
        NetChangeReceiver.registerNetStateListener(once)
        repeat(2) {
            last.set(NetChangeReceiver, NetState.values().first { it != current })
            NetChangeReceiver.MyNetChangeReceiver.getInstance().onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        // The listener hears only the first change, with the current type, and removing it during
        // delivery does not throw.
        assertEquals(listOf(current), heard)
    }

    @Test
    fun aPageLeftOfflineStaysClosedAndARetryOfflineLoadsOnceTheNetworkReturns() {
        // The processor is read by reflection so the test can set the network state directly.
        @Suppress("UNCHECKED_CAST")
        val network = NetConnectivityObserver::class.java.getDeclaredField("networkProcessor")
            .apply { isAccessible = true }.get(NetConnectivityObserver) as FlowableProcessor<NetState>
        // The first value from listenNetwork is taken as the online state, and it is restored at
        // the end.
        val online = NetConnectivityObserver.listenNetwork().blockingFirst()
        val errors = mutableListOf<Throwable>()
        // Errors that RxJava cannot deliver are collected here instead of going to the default
        // handler.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            network.onNext(NetState.NET_NONE)
            open()
            val page = webView
            // The page was opened offline and is destroyed before the network returns. The network
            // coming back must then cause no RxJava error, and the page stays destroyed.
            controller.pause().stop().destroy()
            network.onNext(online)
            idle()
            assertEquals(listOf<Throwable>(), errors)
            assertTrue(shadowOf(page).wasDestroyCalled())

            network.onNext(NetState.NET_NONE)
            open()
            val retry = activity.findViewById<View>(R.id.network_error_retry)
            retry.performClick()
            idle()
            // A retry while offline keeps the error view up.
            assertEquals(View.VISIBLE, retry.visibility)
            network.onNext(online)
            idle()
            // Once the network is back, the waiting page loads.
            assertEquals("https://page.example/", shadowOf(webView).lastLoadedUrl)
            network.onNext(NetState.NET_NONE)
            idle()
            // After the page has loaded, losing the network again does not bring the retry button
            // back.
            assertEquals(View.GONE, retry.visibility)
        } finally {
            // The processor belongs to a shared object, so it is put back online and the RxJava
            // hooks are reset for later tests.
            network.onNext(online)
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun aTimeOutShowsTheNetworkErrorAndRetryLoadsAgain() {
        open()
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://page.example/", null)
        // Moving the clock on by TIMEOUT_MS after the page starts runs the timeout, which shows
        // the error views.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(JSBridgeWebView.TIMEOUT_MS))
        val retry = activity.findViewById<View>(R.id.network_error_retry)
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.network_error_desc).visibility)
        // Loading another page first means the URL checked below can only come from the retry.
        webView.loadUrl("about:blank")
        retry.performClick()
        idle()
        assertEquals(View.GONE, retry.visibility)
        assertEquals("https://page.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun theFileChooserHandsBackThePickedFileOrNothing() {
        open()
        val picked = mutableListOf<Array<Uri>?>()
        // Asks for one PNG file, with no capture, title or file name.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/png")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // The first round returns a picked file, and the second cancels.
        repeat(2) { round ->
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked.add(it) }, params)
            // The chooser goes through FileChooserProxyActivity, which then starts the system
            // chooser for a result.
            val proxyIntent = shadowOf(activity).nextStartedActivity
            val proxy = Robolectric.buildActivity(FileChooserProxyActivity::class.java, proxyIntent).setup().get()
            val chooser = shadowOf(proxy).nextStartedActivityForResult
            // The accepted type reaches the intent wrapped in EXTRA_INTENT.
            assertEquals("image/png", (chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.type)
            if (round == 0) shadowOf(proxy).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
            else shadowOf(proxy).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
            // The proxy finishes after either answer.
            assertTrue(proxy.isFinishing)
        }
        // The page's callback gets the picked URI first, then null for the cancel.
        assertEquals(listOf(listOf(Uri.parse("content://files/1")), null), picked.map { it?.toList() })
    }
}
