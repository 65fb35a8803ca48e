/*
 * Adds every header from HeaderManager to each outgoing request, then logs the request and, once
 * the rest of the chain returns, logs the response with its elapsed time in milliseconds.
 */
package com.raldetia.your.net.okhttp

import android.util.Log

import com.raldetia.your.net.header.HeaderManager

import okhttp3.Interceptor
import okhttp3.Response

/**
 * @description: Header Interceptor
 */
class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // 参考，通过拦截器统一加入Header。如 版本号，设备，签名等信息。
        val builder = chain.request().newBuilder()
        // addHeader is used, so a name already on the request gains another value rather than
        // being replaced.
        HeaderManager.get().forEach { header ->
            builder.addHeader(header.name,header.value)
        }
        val request = builder.build()
        val sentNanos = System.nanoTime()
        Log.d("CommonHeaderInterceptor",
            String.format(
                "CommonHeaderInterceptor---->Sending request %s on %s%n%s",
                request.url,
                chain.connection(),
                request.headers
            )
        )
        val response = chain.proceed(request)
        // The elapsed time is this nanoTime difference divided by 1e6; for example, 2,500,000 ns
        // logs as 2.5ms.
        val receivedNanos = System.nanoTime()
        Log.d("CommonHeaderInterceptor",
            String.format(
                "CommonHeaderInterceptor---->Received response for %s in %.1fms%n%s",
                response.request.url,
                (receivedNanos - sentNanos) / 1e6,
                response.headers
            )
        )
        return response
    }
}
