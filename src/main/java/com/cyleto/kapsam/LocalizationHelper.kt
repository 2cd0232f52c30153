/*
 * Applies the language stored under "LANGUE" to the context's resources and to the default Locale.
 * An empty or missing value keeps the system language.
 */
package com.cyleto.kapsam

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import java.util.Locale

class LocalizationHelper {
    fun loadLocale(context: Context) {
        val res = context.resources
        // Change locale settings in the app.
        val conf = res.configuration
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(context)
        val lang = sharedPref.getString(
            "LANGUE",
            ""
        )
        if ("" != lang) {
            val locale = Locale(lang)
            // Compares the current locale's display name, such as "English", with the stored
            // string. The update runs only when they differ.
            if (conf.locale.displayLanguage != lang) {
                Locale.setDefault(locale)
                conf.locale = locale
                // Changes the configuration in place, so only views inflated afterwards use the
                // new language.
                context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics())
                Log.d("LANGUE", context.resources.configuration.locale.displayLanguage)
            }
        }
    }
}
