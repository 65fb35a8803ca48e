/*
 * An Exception subclass with a required message and an optional cause.
 */
package com.raldetia.your.util

class UtilException(message: String, cause: Throwable? = null) : Exception(message, cause)
