/*
 * Reads the display density and the screen's pixel width and height from the context's display
 * metrics.
 */
package com.raldetia.your.util

import android.content.Context

object ScreenUtil {
    fun getDensity(context: Context): Float = context.resources.displayMetrics.density

    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
