/*
 * Generic response envelope with a status code, optional message and optional payload; a code of 0
 * counts as success.
 */
package com.raldetia.your.net.model

public data class ResponseWrapper<T>(val code: Int = 0, val msg: String? = null, val data: T? = null
) : Cloneable {
    constructor(code: Int, result: T?) : this(code, null, result)
    constructor(result: T?) : this(0, null, result)

    public override fun clone(): ResponseWrapper<T> {
        return ResponseWrapper<T>(this.code, this.msg, this.data)
    }

    fun isOk() = (code == 0)
}
