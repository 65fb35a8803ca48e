package com.raldetia.your.util

import android.app.Activity

/**
 * Tints the status bar of one activity.
 */
class SystemBarTintManager(private val activity: Activity) {
    fun setStatusBarTintColor(color: Int) {
        // Overwrites any status bar colour set before.
        activity.window.statusBarColor = color
    }
}
