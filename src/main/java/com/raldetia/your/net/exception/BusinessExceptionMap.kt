/*
 * Passes a wrapped response through unchanged, or raises a business error when the server returned
 * a negative code.
 */
package com.raldetia.your.net.exception

import com.raldetia.your.net.model.ResponseWrapper

import io.reactivex.rxjava3.functions.Function

/**
 * 将 code < 0 的响应转换为 [BusinessException]
 */
class BusinessExceptionMap<T>: Function<ResponseWrapper<T>, ResponseWrapper<T>> {
    @Throws(Throwable::class)
    override fun apply(responseWrapper: ResponseWrapper<T>): ResponseWrapper<T> {
        // Zero and positive codes pass; -1 is later treated as not logged in.
        if (responseWrapper.code < 0) {
            throw BusinessException(responseWrapper.code, responseWrapper.msg)
        }
        return responseWrapper
    }

}
