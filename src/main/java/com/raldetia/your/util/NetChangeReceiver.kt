package com.raldetia.your.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

object NetChangeReceiver {

    private val LOCK = ByteArray(0)

    private val mNetStateListeners = mutableListOf<(NetState) -> Unit>()

    private var mCurrentType: NetState = NetState.NET_NONE
    private var sAppContext: Context? = null

    fun registerNetStateListener(listener: (NetState) -> Unit) {
        synchronized(LOCK) {
            mNetStateListeners.add(listener)
        }
    }

    /**
     * register the receiver to accept the net connectivity change message.
     * the applicationContext must be supplied.
     * @param context Application Context object shall be supplied
     */
    @Synchronized
    fun startReceiver(context: Context) {
        // Only the first context is kept. Later calls do nothing until stop() clears it.
        if (sAppContext != null) {
            return
        }
        sAppContext = context
        // This captures a baseline so the first broadcast is reported only if it differs from the
        // state at start-up.
        mCurrentType = NetConnectivityStateUtil.getInstance(sAppContext!!).getNetType()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // The receiver is the shared singleton, so stop() unregisters the exact object that was
        // registered here.
        sAppContext?.registerReceiver(MyNetChangeReceiver.getInstance(), intentFilter)
    }

    /**
     * unregister the receiver to cancel accepting the NetConnectivity change message
     */
    fun stop() {
        sAppContext?.unregisterReceiver(MyNetChangeReceiver.getInstance())
        sAppContext = null
    }

    fun unregisterNetStateListener(listener: (NetState) -> Unit) {
        synchronized(LOCK) {
            mNetStateListeners.remove(listener)
        }
    }

    /**
     * Check Network Connectivity change receiver
     *
     * receive the change message of network, the method to receive the change is in
     * the method of  onReceive()
     */
    class MyNetChangeReceiver : BroadcastReceiver() {
        companion object {
            private const val TAG = "NetChangeReceiver"
            private var instance: MyNetChangeReceiver? = null

            /**
             * The method is synchronized so that concurrent callers cannot create two receivers. A
             * second instance would make unregisterReceiver in stop() fail to match the registered
             * one.
             */
            @Synchronized
            fun getInstance(): MyNetChangeReceiver {
                if (instance == null) {
                    setInstance(MyNetChangeReceiver())
                }
                return instance!!
            }

            private fun setInstance(mReceiver: MyNetChangeReceiver) {
                instance = mReceiver
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            Log.i(TAG, "network state changed")
            val type = NetConnectivityStateUtil.getInstance(sAppContext!!).getNetType()
            // A broadcast whose type matches the last reported one is dropped, so listeners see
            // only actual changes.
            if (type == mCurrentType) return
            synchronized(LOCK) {
                // Listeners run on a copy of the list, so one may register or unregister from
                // inside its callback.
                mNetStateListeners.toList().forEach { it.invoke(type) }
                // The state is updated only after notifying, still under the lock, so it always
                // reflects the last state delivered.
                mCurrentType = type
            }
        }
    }
}
