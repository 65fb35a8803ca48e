/*
 * Sets an activity's status-bar color through SystemUiUtil, then on Android M and above picks
 * light or dark icons, either forced by the caller or derived from the color's luminance.
 */
package com.raldetia.your.util

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.core.graphics.ColorUtils

object StatusBarUtil {

    private fun isLightColor(color: Int): Boolean {
        // With the 0.5 threshold, white (1.0) counts as light and pure red (about 0.21) counts as
        // dark.
        return ColorUtils.calculateLuminance(color) >= 0.5
    }

    fun setStatusBarColor(baseActivity: Activity, color: Int, tintManager: SystemBarTintManager?, forceMode: StatusBarMode? = null) {
        SystemUiUtil.initSystemBar(baseActivity, color, tintManager)

        // Light backgrounds get dark status bar icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (forceMode == StatusBarMode.DARK) {
                // Assigning replaces every other system UI flag and keeps only layout-fullscreen;
                // without the light flag, the icons stay light.
                baseActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else if (forceMode == StatusBarMode.LIGHT) {
                baseActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else if (isLightColor(color)) {
                baseActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                baseActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    }
}
