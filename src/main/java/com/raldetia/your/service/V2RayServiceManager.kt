/*
 * Holds one proxy core for the whole process and drives it through the service that the soft
 * reference from setServiceControl points to. setServiceControl has to come first: start and stop
 * return without doing anything while the reference is unset or cleared. startV2rayPoint builds
 * the core config from the active server, runs it, and on success starts a speed poll.
 * stopV2rayPoint disposes that poll, stops the core and unregisters the receiver that
 * setServiceControl registered.
 */
package com.raldetia.your.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.raldetia.your.extension.getDefaultDPreference
import com.raldetia.your.log.L
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.MessageUtil
import com.raldetia.your.util.V2rayConfigUtil
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit
import libv2ray.Libv2ray

/**
 * Runs the proxy core for the service and reports to the screens through MessageUtil: 31/32 when
 * a start succeeds or fails, 41 after a stop, 11/12 when asked with code 1, and 9 with the speeds
 * as "download&upload" every few seconds while running.
 */
object V2RayServiceManager {
    private const val SPEED_PERIOD_SECONDS = 3L

    /**
     * The same core object is reused across every start and stop.
     */
    private val v2rayPoint = Libv2ray.newV2RayPoint()
    /**
     * A soft reference, so this object does not keep the service alive; once it is cleared, start
     * and stop do nothing.
     */
    private var serviceControl: SoftReference<ServiceControl>? = null
    private var speedDisposable: Disposable? = null

    private val mMsgReceive = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            // A null intent or any other key is ignored.
            if (intent?.getIntExtra("key", 0) == 1) {
                MessageUtil.sendMsg2UI(ctx, if (v2rayPoint.isRunning) 11 else 12, "")
            }
        }
    }

    fun setServiceControl(serviceControl: SoftReference<ServiceControl>) {
        this.serviceControl = serviceControl
        val service = serviceControl.get()?.getService() ?: return
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach the status query.
        ContextCompat.registerReceiver(
            service, mMsgReceive, IntentFilter(MessageUtil.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun startV2rayPoint() {
        val control = serviceControl?.get() ?: return
        val service = control.getService()
        // If the core is already running, success is reported again and no second loop is started.
        if (v2rayPoint.isRunning) {
            MessageUtil.sendMsg2UI(service, 31, "")
            return
        }
        // Index -1 or an out-of-range index gives null, and the core then gets an empty config.
        val server = AngConfigManager.configs.vmess.getOrNull(AngConfigManager.configs.index)
        try {
            // Exceptions from building the config or from runLoop are only logged; the isRunning
            // check below decides between 31 and 32.
            v2rayPoint.configureFileContent = server?.let { V2rayConfigUtil.getV2rayConfig(it) } ?: ""
            v2rayPoint.runLoop()
        } catch (e: Exception) {
            L.error(e)
        }
        if (v2rayPoint.isRunning) {
            // The start time is recorded only when a start succeeds.
            service.getDefaultDPreference().setPrefLong("pref_start_time_stamp", System.currentTimeMillis())
            MessageUtil.sendMsg2UI(service, 31, "")
            // interval emits every 3 s on RxJava's computation scheduler; the Disposable is kept
            // so stopV2rayPoint can end the poll.
            speedDisposable = Flowable.interval(SPEED_PERIOD_SECONDS, TimeUnit.SECONDS).subscribe {
                // Each reading is divided by the period to give a per-second rate; for example,
                // 3,072,000 over 3 s gives 1,024,000 B/s, which is shown as "1000.0 KB/s".
                val download = v2rayPoint.queryStats("proxy", "downlink") / SPEED_PERIOD_SECONDS
                val upload = v2rayPoint.queryStats("proxy", "uplink") / SPEED_PERIOD_SECONDS
                MessageUtil.sendMsg2UI(service, 9, "${toSpeedString(download)}&${toSpeedString(upload)}")
            }
        } else {
            MessageUtil.sendMsg2UI(service, 32, "")
            // A failed start also stops the service.
            control.stopService()
        }
    }

    fun stopV2rayPoint() {
        val service = serviceControl?.get()?.getService() ?: return
        // The poll is disposed before the core stops, so it does not keep querying a stopped core.
        speedDisposable?.dispose()
        if (v2rayPoint.isRunning) {
            v2rayPoint.stopLoop()
        }
        // 41 is sent even when the core was not running.
        MessageUtil.sendMsg2UI(service, 41, "")
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second stop; here that is only logged.
            service.unregisterReceiver(mMsgReceive)
        } catch (e: IllegalArgumentException) {
            L.error(e)
        }
    }

    /**
     * Uses 1024-based units with one decimal: 1023 gives "1023 B/s", 1536 gives "1.5 KB/s" and
     * 3,145,728 gives "3.0 MB/s".
     */
    private fun toSpeedString(bytesPerSecond: Long): String = when {
        bytesPerSecond < 1024 -> "$bytesPerSecond B/s"
        bytesPerSecond < 1024 * 1024 -> String.format("%.1f KB/s", bytesPerSecond / 1024f)
        else -> String.format("%.1f MB/s", bytesPerSecond / 1024f / 1024f)
    }
}
