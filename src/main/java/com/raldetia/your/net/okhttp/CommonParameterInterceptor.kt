/*
 * Application interceptor that forwards the original request unchanged and returns the chain's
 * response.
 */
package com.raldetia.your.net.okhttp

import okhttp3.Interceptor
import okhttp3.Response

/**
 * @description: Add Extra Parameter
 */
class CommonParameterInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        return chain.proceed(original)
    }
}
