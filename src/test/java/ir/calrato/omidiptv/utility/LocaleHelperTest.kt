/*
 * Stores each language value under the language key of the default shared preferences, then reads
 * the language of the first locale in the configuration of the context that
 * LocaleHelper.INSTANCE.onAttach returns. Persian must give fa, and english, system and klingon
 * must give en.
 */
package ir.calrato.omidiptv.utility

import androidx.preference.PreferenceManager
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocaleHelperTest {
    @After
    fun resetLocale() {
        // Whatever locale onAttach left as the JVM default, each test ends back on US.
        Locale.setDefault(Locale.US)
    }

    @Test
    fun eachLanguagePreferenceGivesItsLocaleAndAnyOtherEnglish() {
        val context = RuntimeEnvironment.getApplication()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // commit writes synchronously, so each onAttach call reads the value just stored.
        val languages = listOf("Persian", "english", "system", "klingon").map { language ->
            preferences.edit().putString("language", language).commit()
            LocaleHelper.INSTANCE.onAttach(context).resources.configuration.locales[0].language
        }
        assertEquals(listOf("fa", "en", "en", "en"), languages)
    }
}
