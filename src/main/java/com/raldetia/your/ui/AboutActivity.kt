/*
 * Screen showing a fixed version label. A long press expands the label with a fixed number and the
 * string from Libv2ray.checkVersionX(), and a tap asks App Center Distribute to check for an
 * update.
 */
package com.raldetia.your.ui

import android.os.Bundle
import android.widget.TextView
import com.microsoft.appcenter.distribute.Distribute
import com.raldetia.your.R
import libv2ray.Libv2ray

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        title = getString(R.string.about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.about_version).text = "2.6.0"

        findViewById<TextView>(R.id.about_version).setOnLongClickListener {
            findViewById<TextView>(R.id.about_version).text =
                "2.6.0" + "\n" + "(" + 22 +"," + Libv2ray.checkVersionX() + ")"
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        findViewById<TextView>(R.id.about_version).setOnClickListener {
            Distribute.checkForUpdate()

        }
    }
}
