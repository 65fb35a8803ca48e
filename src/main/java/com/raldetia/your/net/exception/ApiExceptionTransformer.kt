/*
 * Wraps a response stream so that every failure reaches subscribers as an ApiException on the
 * Android main thread, and broadcasts each one over EventBus.
 */
package com.raldetia.your.net.exception

import com.raldetia.your.model.auth.AuthEvent
import com.raldetia.your.net.model.ResponseWrapper

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.functions.Consumer

import org.greenrobot.eventbus.EventBus

class ApiExceptionTransformer<T>: ObservableTransformer<ResponseWrapper<T>, ResponseWrapper<T>> {
    override fun apply(upstream: Observable<ResponseWrapper<T>>): ObservableSource<ResponseWrapper<T>> {
        // Order matters: the map turns negative-code responses into errors first, so
        // onErrorResumeNext converts them together with network failures.
        return upstream.map(
            BusinessExceptionMap<T>()
        ).onErrorResumeNext(
            HttpExceptionMap<ResponseWrapper<T>>()
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).doOnError(Consumer { throwable ->
            if (throwable is ApiException) {
                val code = throwable.code
                val msg = throwable.msg
                EventBus.getDefault().post(ApiExceptionEvent(code, msg))
                // A response with code -1 becomes a BusinessException and then an ApiException
                // that keeps -1, so it also posts a logged-out AuthEvent.
                if (code == ERROR.NOT_LOGIN) {
                    // 没登录！
                    EventBus.getDefault().post(AuthEvent(false))
                }
            }
        })
    }
}
