/*
 * Exception carrying an error code, an optional message and a flag marking business errors.
 */
package com.raldetia.your.net.exception

class ApiException(throwable: Throwable?, val code: Int): Exception(throwable) {
    /** 是否是 ResponseWrapper 解析的异常 表示是业务上的异常  */
    var businessException = false

    var msg: String? = null
}
