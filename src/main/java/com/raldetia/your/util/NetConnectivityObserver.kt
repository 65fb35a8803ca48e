/*
 * Turns NetChangeReceiver's listener callbacks into a replaying RxJava stream; init, effective
 * only once, registers a forwarding listener, starts the receiver and pushes the current state.
 */
package com.raldetia.your.util

import android.content.Context
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.processors.BehaviorProcessor
import io.reactivex.rxjava3.processors.FlowableProcessor

object NetConnectivityObserver {

    private val networkProcessor: FlowableProcessor<NetState> = BehaviorProcessor.create<NetState>().toSerialized()
    private var hasInit = false

    fun init(context: Context) {
        if (hasInit) {
            return
        }
        hasInit = true

        NetChangeReceiver.registerNetStateListener {
            networkProcessor.onNext(it)
        }
        NetChangeReceiver.startReceiver(context)
        // Seeds the BehaviorProcessor so new subscribers get the current state at once, before any
        // change broadcast.
        networkProcessor.onNext(NetConnectivityStateUtil.getInstance(context).getNetType())
    }

    fun listenNetwork(): Flowable<NetState> {
        return networkProcessor.share()
    }
}
