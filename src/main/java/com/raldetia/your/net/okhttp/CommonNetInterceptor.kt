/*
 * Registered as a network interceptor; it passes each request on unchanged and returns the
 * response as received.
 */
package com.raldetia.your.net.okhttp

import okhttp3.Interceptor
import okhttp3.Response

/**
 * @description:NetInterceptor
 */
class CommonNetInterceptor: Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request)
    }

}
