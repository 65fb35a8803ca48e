/*
 * Sets each control from its stored value on create and writes changes back through
 * PreferenceUtils, the default DPreference or LanguageUtil. The language and checkbox listeners
 * are attached only after the initial state is set, so restoring that state writes nothing. The
 * port fields are read only in onPause, where any value that does not parse or is out of range is
 * dropped and the stored port stays as it was.
 */
package com.raldetia.your.ui

import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.raldetia.your.R
import com.raldetia.your.extension.getDefaultDPreference
import com.raldetia.your.extension.startActivity
import com.raldetia.your.util.LanguageUtil
import com.raldetia.your.util.PreferenceUtils

/**
 * Language, VPN or proxy-only mode, LAN sharing and the two local ports. Switches apply at once,
 * the ports when the screen is left. Its last rows open About and Demo.
 */
class SimpleSettingsActivity : BaseActivity() {
    private val socksPort by lazy { findViewById<EditText>(R.id.socks_port) }
    private val httpPort by lazy { findViewById<EditText>(R.id.http_port) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_settings)
        title = getString(R.string.title_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val language = findViewById<RadioGroup>(R.id.language)
        // Each radio button's tag is its language mode; if no tag matches, nothing is checked.
        language.findViewWithTag<RadioButton>(PreferenceUtils.getLanguageMode())?.isChecked = true
        // The checked button's tag is passed to LanguageUtil along with the application context.
        language.setOnCheckedChangeListener { group, checkedId ->
            LanguageUtil.changeLanguage(group.findViewById<RadioButton>(checkedId).tag as String, applicationContext)
        }

        findViewById<CheckBox>(R.id.vpn_mode).apply {
            // The value is stored as "VPN" or "Proxy only"; a missing value counts as VPN.
            isChecked = getDefaultDPreference().getPrefString("pref_mode", "VPN") == "VPN"
            setOnCheckedChangeListener { _, checked -> getDefaultDPreference().setPrefString("pref_mode", if (checked) "VPN" else "Proxy only") }
        }
        findViewById<CheckBox>(R.id.allow_lan).apply {
            isChecked = PreferenceUtils.getAllowLanConnect()
            setOnCheckedChangeListener { _, checked -> PreferenceUtils.setAllowLanConnect(checked) }
        }
        socksPort.setText(PreferenceUtils.getSocksPort())
        httpPort.setText(PreferenceUtils.getHttpPort())
        findViewById<TextView>(R.id.about).setOnClickListener { startActivity(this, AboutActivity::class) }
        findViewById<TextView>(R.id.demo).setOnClickListener { startActivity(this, DemoActivity::class) }
    }

    override fun onPause() {
        super.onPause()
        // For example, "1080" is saved, while "0", "70000" or an empty field are ignored. The
        // value is written back as a plain number, so "01080" is stored as "1080".
        socksPort.text.toString().toIntOrNull()?.takeIf { it in 1..65535 }?.let { PreferenceUtils.setSocksPort(it.toString()) }
        httpPort.text.toString().toIntOrNull()?.takeIf { it in 1..65535 }?.let { PreferenceUtils.setHttpPort(it.toString()) }
    }
}
