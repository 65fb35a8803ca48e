package com.raldetia.your.net.exception

/**
 * A response whose code is below zero; BusinessExceptionMap throws it and ExceptionEngine keeps
 * its code and message.
 */
class BusinessException(val code: Int, val msg: String?) : Exception(msg)
