package com.raldetia.your.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

/**
 * Reads the URL on the calling thread, so the caller must already be off the main thread. On a
 * failed or empty read the callback gets false on the main thread.
 */
fun CoroutineScope.importConfigViaOneClick(url: String, id: String, callback: (Boolean) -> Unit) {
    val configText = try {
        URL(url).readText()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
    if (configText.isNotEmpty()) {
        launch(Dispatchers.Main) {
            // True only when the batch import added at least one config.
            if (AngConfigManager.importBatchConfig(Utils.decode(configText), id) > 0)
                callback(true)
            else
                callback(false)
        }
    } else {
        launch(Dispatchers.Main) { callback(false) }
    }
}
