/*
 * Shows a short toast on the application context, posted through AngApplication.runOnUIThread.
 */
package com.raldetia.your.util

import android.widget.Toast
import com.raldetia.your.AngApplication

object UIUtils {
    fun showToast(message: String) {
        AngApplication.runOnUIThread { Toast.makeText(AngApplication.CONTEXT, message, Toast.LENGTH_SHORT).show() }
    }
}
