/*
 * Android service that is started but never bound. On creation it registers itself with
 * V2RayServiceManager through a SoftReference. Each start command tells the manager to start its
 * point, and destruction stops it.
 */
package com.raldetia.your.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.lang.ref.SoftReference

class V2RayProxyOnlyService : Service(), ServiceControl {
    override fun getService(): Service {
        return this
    }

    override fun startService(parameters:String) {

    }

    override fun stopService() {
        stopSelf()
    }

    /**
     * Reports success for any socket without doing anything with it.
     */
    override fun vpnProtect(socket: Int): Boolean  = true

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.setServiceControl(SoftReference(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        V2RayServiceManager.stopV2rayPoint()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        V2RayServiceManager.startV2rayPoint()
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and onStartCommand again and restarts the point.
        return START_STICKY
    }

}
