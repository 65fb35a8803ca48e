/*
 * Launch screen that calls LanguageUtil.initLanguage on the incoming context, shows a version
 * label, calls DeviceUuidFactory.getInstance, then hands over to HomeActivity through a Timer
 * started in onResume.
 */
package com.raldetia.your.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.raldetia.your.R
import com.raldetia.your.util.DeviceUuidFactory
import com.raldetia.your.util.LanguageUtil

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_launch.*

class LaunchActivity : BaseActivity() {

    // The Timer is kept so onPause can cancel it; a cancelled Timer cannot schedule again, so
    // onResume makes a new one each time.
    private var timer: Timer? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        LanguageUtil.initLanguage(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        version.text = "2.6.0"
        // The returned instance is not kept; the call runs only for whatever getInstance does.
        DeviceUuidFactory.getInstance(this)
    }

    override fun onResume() {
        super.onResume()
        // After 500 ms the timer thread opens HomeActivity and finishes this screen. This is
        // scheduled again on every resume and cancelled on pause.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                startActivity(Intent(this@LaunchActivity, HomeActivity::class.java))
                finish()
            }
        }, 500)
    }

    override fun onPause() {
        super.onPause()
        // If the pause comes before the 500 ms pass, the task never runs and the next onResume
        // starts the delay over.
        timer?.cancel()
    }
}
