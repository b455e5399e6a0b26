package com.elravik.utilities

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * The app language: the id saved by setNewLocale (1 en, 2 ar, 3 fr) or, when none is saved, the
 * device language if the app has it, else English. It is kept apart from PREFS_LANGUAGE_ID, which
 * screens set to the requested language before the server has taken it.
 */
object LocaleManager {
    private const val LANGUAGE_KEY = "locale_language_id"

    /**
     * The active language tag; null only for a null context.
     */
    fun getLanguage(context: Context?): String? {
        if (context == null) return null
        val savedId = SharedPrefs.with(context).getInt(LANGUAGE_KEY, 0)
        LANGUAGE_TAGS[savedId]?.let { return it }
        val deviceLanguage = Locale.getDefault().language
        return if (LANGUAGE_TAGS.containsValue(deviceLanguage)) deviceLanguage else DEFAULT_LANGUAGE
    }

    /**
     * Wraps the context in a configuration with the app language (for attachBaseContext).
     */
    fun setLocale(context: Context?): Context {
        val base = requireNotNull(context) { "setLocale needs a context" }
        return updateResources(base, getLanguage(base) ?: DEFAULT_LANGUAGE)
    }

    /**
     * Saves the language and returns the context wrapped with it; screens restart to apply it.
     */
    fun setNewLocale(context: Context?, language: String): Context? {
        if (context == null) return null
        SharedPrefs.with(context).save(LANGUAGE_KEY, getLanguageId(language))
        return updateResources(context, language)
    }

    fun getLocale(resources: Resources?): Locale {
        val configuration = resources?.configuration ?: return Locale.getDefault()
        val locales = ConfigurationCompat.getLocales(configuration)
        return if (locales.isEmpty) Locale.getDefault() else locales[0]
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }
}
