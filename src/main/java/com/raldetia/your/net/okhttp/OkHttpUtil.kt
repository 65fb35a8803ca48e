/*
 * Builds the OkHttpClient for the network layer. Every client gets the same base settings:
 * 30-second connect and read timeouts, an event listener factory, the parameter and header
 * interceptors, and a network interceptor. On API level 23 or lower in non-release builds, the
 * client also gets an SSL socket factory from a TLS context set up with the platform's default
 * X509 trust manager. Each read of client builds a new OkHttpClient.
 */
package com.raldetia.your.net.okhttp

import android.os.Build

import com.raldetia.your.AngApplication
import com.raldetia.your.util.MiscUtils

import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/**
 * @description: OkHttp Util
 */
object OkHttpUtil {

    private fun baseBuilder(): OkHttpClient.Builder {
        // Application interceptors run in the order they are added, so the parameter interceptor
        // sees each request before the header interceptor.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .eventListenerFactory(PrintingEventListener.FACTORY)
            .addInterceptor(CommonParameterInterceptor())
            .addInterceptor(CommonHeaderInterceptor())
            .addNetworkInterceptor(CommonNetInterceptor())
    }

    @Synchronized
    private fun getDefaultSSLSocketFactoryOkHttp(): OkHttpClient {
        try {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init(null as KeyStore?)
            val trustManager = trustManagerFactory.trustManagers
                .filterIsInstance<X509TrustManager>()
                .firstOrNull() ?: throw GeneralSecurityException("No X509TrustManager available")
            // Install the platform default trust manager
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

            return baseBuilder()
                .sslSocketFactory(sslContext.socketFactory, trustManager)
                .build()
        } catch (e: GeneralSecurityException) {
            throw AssertionError() // The system has no TLS. Just give up.
        }
    }

    private fun isTrustAllCerts(): Boolean {
        // Use the explicit TLS socket factory only on non-release builds at or below Android M
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                && !MiscUtils.isRelease(AngApplication.CONTEXT)
    }

    val client: OkHttpClient
        get() = if (isTrustAllCerts()) {
            getDefaultSSLSocketFactoryOkHttp()
        } else {
            baseBuilder().build()
        }
}
