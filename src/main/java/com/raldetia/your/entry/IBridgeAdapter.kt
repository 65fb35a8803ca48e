/*
 * Contract for bridge adapters: handle claims an action string, and call reports a code and
 * optional result to a named callback.
 */
package com.raldetia.your.entry

interface IBridgeAdapter {

    fun getHost(): String

    fun handle(action: String): Boolean

    fun call(function: String?, code: Int, result: Any? = null)

    fun start()

    fun close()

    fun createCallBackParam(function: String?, code: Int, result: Any?): String

}
