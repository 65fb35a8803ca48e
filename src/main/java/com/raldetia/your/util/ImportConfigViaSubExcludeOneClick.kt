/*
 * Fetches a subscription URL, hashes the text with MD5Encrypter, and re-imports only when that
 * hash differs from the one stored on the chosen subscription entry. The read and hashing run on
 * the calling thread, while the comparison, saving and import run in a coroutine on the main
 * thread.
 */
package com.raldetia.your.util

import android.util.Log
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.util.crypto.MD5Encrypter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

/**
 * Callback gets -999 when the content hash matches the stored one, else the import count, and 0 on
 * the main thread when the read fails or returns nothing.
 */
fun CoroutineScope.importConfigViaSubExcludeOneClick(
    url: String,
    subItem: ArrayList<AngConfig.SubItemBean>,
    index: Int,
    id: String,
    callback: (Int) -> Unit
) {
    Log.d("updateSub", "URL(url).readText() -- start")
    val configText = try {
        URL(url).readText()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
    if (configText.isNotEmpty()) {
        Log.d("updateSub", "URL(url).readText() -- end")
        // This runs outside the try, so an index outside subItem throws here before any callback
        // is invoked.
        val subContentHash = subItem[index].contentHash
        val configTextHash = MD5Encrypter.encrypt(configText)
        launch(Dispatchers.Main) {
            Log.d("updateSub", "subContentHash:${subContentHash}")
            Log.d("updateSub", "configTextHash:${configTextHash}")

            if (subContentHash != configTextHash) {
                // The new hash is stored before importing, so even when the import returns 0, the
                // same content later yields -999.
                subItem[index].contentHash = configTextHash
                AngConfigManager.storeConfigFile()
                Log.d("updateSub", "storeConfigFile")

                val count = AngConfigManager.importBatchConfig(Utils.decode(configText), id)
                Log.d("updateSub", "callback.invoke($count)")
                callback(count)
            } else {
                // Subscription content unchanged since the last import
                Log.d("updateSub", "callback.invoke(-999)")
                callback(-999)
            }
        }
    } else {
        // An empty body is treated like a failed read and never reaches the hash check.
        launch(Dispatchers.Main) { callback(0) }
    }
}
