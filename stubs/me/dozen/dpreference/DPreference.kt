/*
 * STAND-IN for me.dozen.dpreference.DPreference, a library no package registry serves: the same
 * calls, kept in the app's SharedPreferences file of the given name.
 */
package me.dozen.dpreference

import android.content.Context

class DPreference(context: Context, name: String) {
    /**
     * In-process here; the library shares values across processes.
     */
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getPrefString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

    fun setPrefString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getPrefBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun setPrefBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getPrefLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun setPrefLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
