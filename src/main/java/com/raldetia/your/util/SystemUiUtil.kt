/*
 * Colours an activity's status bar, building a tint manager when the caller passes none.
 */
package com.raldetia.your.util

import android.app.Activity

object SystemUiUtil {
    fun initSystemBar(activity: Activity, color: Int, tintManager: SystemBarTintManager?) {
        (tintManager ?: SystemBarTintManager(activity)).setStatusBarTintColor(color)
    }
}
