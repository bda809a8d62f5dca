/*
 * Reads the "language" preference, storing "system" on first use, and maps it to a language code.
 * Sets that locale as the default and returns a context configured with it and its layout
 * direction.
 */
package ir.calrato.omidiptv.utility

import android.content.Context
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import java.util.Locale

class LocaleHelper private constructor() {
    /**
     * Captured once when the singleton is created, before onAttach changes the default locale, so
     * "system" keeps meaning the language in effect at creation.
     */
    private var loadingLang = Locale.getDefault().language
    fun onAttach(context: Context): Context {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        var lang = sharedPreferences.getString("language", "null")
        if (lang == "null") {
            val sharedPreferencesEdit = sharedPreferences.edit()
            sharedPreferencesEdit.putString("language", "system")
            sharedPreferencesEdit.apply()
            lang = "system"
        }
        // Any unrecognised stored value falls back to "en".
        lang = if (lang!!.lowercase(Locale.ROOT) == "persian") {
            "fa"
        } else if (lang.lowercase(Locale.ROOT) == "english") {
            "en"
        } else if (lang.lowercase(Locale.ROOT) == "system") {
            loadingLang
        } else {
            "en"
        }
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = context.resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }

    companion object {
        val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LocaleHelper() }
    }
}
