/*
 * Starts a one-shot decode as soon as the layout is set, and the first code read ends the screen
 * with its result. The camera runs only between onResume and onPause.
 */
package com.raldetia.your.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.raldetia.your.R

/**
 * Scans one QR code with the camera and returns its text as extra "SCAN_RESULT".
 */
class ScannerActivity : BaseActivity() {
    private val barcodeView by lazy { findViewById<DecoratedBarcodeView>(R.id.barcode_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        // decodeSingle stops after the first result. Leaving with back sets no result, so the
        // caller gets RESULT_CANCELED.
        barcodeView.decodeSingle { result ->
            setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", result.text))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }
}
