/*
 * A transparent hand-off between a WebView page and the system file picker. WebViewEntry fills the
 * companion fields, this activity builds a GET_CONTENT chooser from them, and onActivityResult
 * delivers the picked URIs to whichever callback is set and then clears both callbacks.
 */
package com.raldetia.your.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Opens the system picker for the types WebViewEntry stored, then hands the picked files (none on
 * cancel) to the page's waiting callback and closes.
 */
class FileChooserProxyActivity : Activity() {
    companion object {
        private const val REQUEST_PICK = 1

        /**
         * The companion fields are process-wide and must be set before this activity starts.
         */
        var filePathCallback: ValueCallback<Uri>? = null
        var filePathCallbackL: ValueCallback<Array<Uri>>? = null
        var acceptType: Array<String> = arrayOf()
        var capture: Boolean = false
        var fileChooserParams: WebChromeClient.FileChooserParams? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the picker is already open and its result will still arrive, so it is
        // not launched again.
        if (savedInstanceState != null) return
        val types = acceptType.map { it.trim() }.filter { it.isNotEmpty() }
        val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (types.size == 1) types[0] else "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        if (types.size > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
        startActivityForResult(Intent.createChooser(pick, null), REQUEST_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uris = if (resultCode != RESULT_OK || data == null) emptyList() else {
            val clip = data.clipData
            // A multiple pick arrives in clipData; a single pick arrives only in data.
            if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        }
        // An empty pick, including a cancel, is delivered as null rather than as an empty array.
        filePathCallbackL?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
        filePathCallback?.onReceiveValue(uris.firstOrNull())
        // Both callbacks are cleared so a later pick cannot answer a page request that has already
        // been served.
        filePathCallbackL = null
        filePathCallback = null
        finish()
    }
}
