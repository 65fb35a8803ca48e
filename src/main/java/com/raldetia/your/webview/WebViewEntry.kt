/*
 * Opens FileChooserProxyActivity to pick files for a web view, passing the request through static
 * fields on that activity instead of through intent extras. There are two overloads for two
 * callback shapes. One takes an array-of-Uri callback with FileChooserParams. The other takes a
 * single-Uri callback with raw accept and capture strings. Each overload clears the other shape's
 * callback fields, so only one callback is set at a time.
 */
package com.raldetia.your.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

class WebViewEntry {

    companion object {

        fun showFileChooserForWebview(
            context: Context, filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams
        ) {
            FileChooserProxyActivity.filePathCallback = null
            var acceptType = fileChooserParams.acceptTypes
            if (acceptType.size == 1 && !TextUtils.isEmpty(acceptType[0]) && (acceptType[0]).contains(
                    ","
                )
            ) {
                acceptType = (acceptType[0]).split(",").dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            }
            FileChooserProxyActivity.acceptType = acceptType
            FileChooserProxyActivity.capture = fileChooserParams.isCaptureEnabled
            FileChooserProxyActivity.filePathCallbackL = filePathCallback
            FileChooserProxyActivity.fileChooserParams = fileChooserParams
            context.startActivity(
                Intent(
                    context,
                    FileChooserProxyActivity::class.java
                )
            )
        }

        fun showFileChooserForWebview(
            context: Context,
            filePathCallback: ValueCallback<Uri>,
            acceptType: String,
            capture: String?
        ) {
            FileChooserProxyActivity.filePathCallbackL = null
            FileChooserProxyActivity.fileChooserParams = null
            FileChooserProxyActivity.acceptType =
                if (TextUtils.isEmpty(acceptType)) arrayOf() else acceptType.split(",")
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
            // Capture is enabled only for these three values; null or any other value disables it.
            FileChooserProxyActivity.capture = capture == "camera" || capture == "camcorder" || capture == "microphone"
            FileChooserProxyActivity.filePathCallback = filePathCallback
            context.startActivity(
                Intent(
                    context,
                    FileChooserProxyActivity::class.java
                )
            )
        }

    }

}
