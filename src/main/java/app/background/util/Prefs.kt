/*
 * Reads and writes the app's default shared preferences, where the settings and the saved session
 * live; each put uses apply, so the value is visible in memory at once and reaches disk later.
 */
package app.background.util

import android.content.Context
import android.preference.PreferenceManager
import android.view.View

// The app's settings and saved session live in the default shared preferences.
@Suppress("DEPRECATION")
fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

fun getStringPref(context: Context, key: String, default: String?): String? = prefs(context).getString(key, default)

fun putStringPref(context: Context, key: String, value: String?) {
    prefs(context).edit().putString(key, value).apply()
}

fun putBooleanPref(context: Context, key: String, value: Boolean) {
    prefs(context).edit().putBoolean(key, value).apply()
}

fun View.hide() {
    visibility = View.GONE
}
