package com.torterel.pci.Utills

import android.content.Context

/**
 * Reads and writes the app's string settings (portal URL, session value) in one private
 * SharedPreferences file.
 */
class PreferenceHelper {
    private val PREFS_NAME = "pci_preferences"

    fun getStringPreference(context: Context, key: String): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null)
    }

    fun setStringPreference(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
