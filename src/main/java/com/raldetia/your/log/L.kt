/*
 * Thin logging wrapper over android.util.Log; verbose and warn fall back to the tag "L", and error
 * only prints the stack trace.
 */
package com.raldetia.your.log

import android.util.Log

object L {

    fun verbose(tag: String? = null, s: String) {
        Log.v(tag ?: "L", s)
    }

    fun debug(tag: String, s: String) {
        Log.d(tag, s)
    }

    fun info(tag: String, s: String) {
        Log.i(tag, s)
    }

    fun warn(s: String) {
        Log.w("L", s)

    }

    fun error(e: Throwable) {
        e.printStackTrace()
    }
}
