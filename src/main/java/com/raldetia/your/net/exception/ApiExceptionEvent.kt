/*
 * Immutable event payload that pairs an error code with its optional message.
 */
package com.raldetia.your.net.exception

data class ApiExceptionEvent(val code: Int, val msg: String?)
