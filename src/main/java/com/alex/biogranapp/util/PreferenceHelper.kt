package com.alex.biogranapp.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PreferenceHelper {

    fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Reads the value with the type of the default: Strings and Ints, the two kinds the app stores.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(prefs: SharedPreferences, key: String, defaultValue: T): T = when (defaultValue) {
        is Int -> prefs.getInt(key, defaultValue)
        else -> prefs.getString(key, defaultValue as String?)
    } as T

    fun set(prefs: SharedPreferences, key: String, value: Any) {
        prefs.edit().apply {
            if (value is Int) putInt(key, value) else putString(key, value.toString())
        }.apply()
    }
}
