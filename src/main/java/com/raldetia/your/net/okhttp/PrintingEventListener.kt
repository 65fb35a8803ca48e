/*
 * An OkHttp event listener that writes one debug log line for each call event it overrides.
 * FACTORY gives each new call its own listener, carrying a rising call number and the time at
 * which the listener was created. Lines from calls running at the same time can then be told apart
 * by that number.
 */
package com.raldetia.your.net.okhttp

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Protocol
import okhttp3.Response

/**
 * Logs each call's events with the call's number and the seconds since it started.
 */
class PrintingEventListener(private val callId: Long, private val callStartNanos: Long) : EventListener() {

    private fun printEvent(name: String) {
        // The call number is padded to four digits and the elapsed time is in seconds with three
        // decimals; for example, call 7 at 1,234,000,000 ns prints "0007 1.234 connectEnd".
        Log.d(TAG, String.format("%04d %.3f %s", callId, (System.nanoTime() - callStartNanos) / 1e9, name))
    }

    override fun callStart(call: Call) = printEvent("callStart ${call.request().url}")

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) = printEvent("connectStart")

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        printEvent("connectEnd")

    override fun responseHeadersEnd(call: Call, response: Response) = printEvent("responseHeadersEnd ${response.code}")

    override fun callEnd(call: Call) = printEvent("callEnd")

    override fun callFailed(call: Call, ioe: IOException) = printEvent("callFailed $ioe")

    companion object {
        private const val TAG = "PrintingEventListener"

        val FACTORY: EventListener.Factory = object : EventListener.Factory {
            // AtomicLong keeps the numbers unique when listeners are created for calls on several
            // threads.
            private val nextCallId = AtomicLong(1L)

            override fun create(call: Call): EventListener =
                PrintingEventListener(nextCallId.getAndIncrement(), System.nanoTime())
        }
    }
}
