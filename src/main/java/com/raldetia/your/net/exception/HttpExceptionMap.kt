/*
 * Error-resume function that replaces any upstream error with its ApiException form.
 */
package com.raldetia.your.net.exception

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

/**
 * 将异常统一转换为 [ApiException] 后重新发射
 * @param <T>
 */
class HttpExceptionMap<T>: Function<Throwable, Observable<T>> {
    override fun apply(throwable: Throwable): Observable<T> {
        // Emits an error rather than a value, so the stream still terminates.
        return Observable.error(ExceptionEngine.handleException(throwable))
    }
}
