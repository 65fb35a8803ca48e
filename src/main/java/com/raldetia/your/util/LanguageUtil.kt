/*
 * Applies the stored language mode to a context's resources and records the matching Locale in
 * AngApplication.CURRENT_LOCALE. changeLanguage saves a new mode from PreferenceUtils, reapplies
 * it, then posts a LocaleChangeEvent on the default EventBus. initLanguage only reapplies the mode
 * already stored.
 */
package com.raldetia.your.util

import android.content.Context

import com.raldetia.your.AngApplication
import com.raldetia.your.event.LocaleChangeEvent

import java.util.Locale

import org.greenrobot.eventbus.EventBus

object LanguageUtil {

    private fun update(context: Context?) {
        // A null context makes the whole update a no-op, and CURRENT_LOCALE is not touched either.
        context?.let {
            val res = it.resources
            val dm = res.displayMetrics
            val conf = res.configuration
            // Only "auto", "en_us", "zh_cn" and "zh_tw" are matched. Any other mode leaves the
            // locale and CURRENT_LOCALE unchanged, though updateConfiguration still runs. "auto"
            // follows the JVM default Locale.
            when (PreferenceUtils.getLanguageMode()) {
                "auto" -> {
                    conf.setLocale(Locale.getDefault())
                    AngApplication.CURRENT_LOCALE = Locale.getDefault()
                }
                "en_us" -> {
                    conf.setLocale(Locale.US)
                    AngApplication.CURRENT_LOCALE = Locale.US
                }
                "zh_cn" -> {
                    conf.setLocale(Locale.SIMPLIFIED_CHINESE)
                    AngApplication.CURRENT_LOCALE = Locale.SIMPLIFIED_CHINESE
                }
                "zh_tw" -> {
                    conf.setLocale(Locale.TRADITIONAL_CHINESE)
                    AngApplication.CURRENT_LOCALE = Locale.TRADITIONAL_CHINESE
                }
            }
            res.updateConfiguration(conf, dm)
        }
    }

    fun changeLanguage(languageTag: String?, context: Context?) {
        // Re-selecting the stored mode does nothing and posts no event. The mode is saved before
        // update because update reads it back from PreferenceUtils.
        if(PreferenceUtils.getLanguageMode() != languageTag) {
            PreferenceUtils.setLanguageMode(languageTag)
            update(context)
            EventBus.getDefault().post(LocaleChangeEvent())
        }

    }

    fun initLanguage(context: Context?) {
        update(context)
    }
}
