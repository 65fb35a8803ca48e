/*
 * Fills a single text view when the screen is created, with logcat output or, if the command
 * fails, with the exception's text.
 */
package com.raldetia.your.ui

import android.os.Bundle
import android.widget.TextView
import com.raldetia.your.R

/**
 * The app's recent log lines, read once from logcat.
 */
class LogcatActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logcat)
        title = getString(R.string.title_logcat)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.logcat_text).text = try {
            // -d makes logcat dump and exit, so readText ends instead of blocking; -t 500 keeps
            // the last 500 lines. The read runs on the main thread.
            Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "500")).inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            e.toString()
        }
    }
}
