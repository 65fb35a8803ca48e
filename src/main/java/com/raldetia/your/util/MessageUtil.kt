package com.raldetia.your.util

import android.content.Context
import android.content.Intent

/**
 * Broadcasts between the screens and the proxy service, kept inside this package: the service
 * listens on ACTION_SERVICE, HomeActivity on ACTION_ACTIVITY. Extras are "key" (the code) and
 * "content".
 */
object MessageUtil {
    const val ACTION_SERVICE = "com.raldetia.your.action.service"
    const val ACTION_ACTIVITY = "com.raldetia.your.action.activity"

    fun sendMsg2Service(ctx: Context, what: Int, content: String) = send(ctx, ACTION_SERVICE, what, content)

    fun sendMsg2UI(ctx: Context, what: Int, content: String) = send(ctx, ACTION_ACTIVITY, what, content)

    private fun send(ctx: Context, action: String, what: Int, content: String) {
        // setPackage keeps the broadcast inside this app. Receivers read "key" as an Int.
        ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content))
    }
}
