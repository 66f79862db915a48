/*
 * Keeps the app's display language separate from the device language. The user's pick is stored in
 * private preferences and, on API 33 and later, also in the system per-app locale. chosen reads
 * the pick, current reports what resources actually render, and set writes to both places. Below
 * API 33 the platform does not apply the locale, so wrap must run when a context is attached and
 * applyTo patches the application's resources.
 */
package com.cydato.app

import android.app.Activity
import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.cydato.engine.Lang
import java.util.Locale

/**
 * The app-local display language.
 */
object AppLanguage {

    private const val PREFS = "ruko"
    private const val KEY = "app_language"

    /** The languages the app ships. */
    val SHIPPED: List<Lang> = listOf(Lang.EN, Lang.HI, Lang.TA, Lang.TE, Lang.ML, Lang.KN)

    /** The user's explicit pick, or null (= follow the device). */
    fun chosen(context: Context): Lang? {
        // On API 33+ the system app locale takes priority, and only the language part of its first
        // entry is compared with Lang.code; with no app locale set, tag is null and the stored
        // value is read instead.
        if (Build.VERSION.SDK_INT >= 33) {
            val tag = context.getSystemService(LocaleManager::class.java)
                ?.applicationLocales
                ?.get(0)
                ?.language
            // A system locale that is not shipped returns null here, without falling back to the
            // stored value.
            if (tag != null) return SHIPPED.firstOrNull { it.code == tag }
        }
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return null
        return SHIPPED.firstOrNull { it.code == stored }
    }

    /** What actually renders right now. */
    fun current(context: Context): Lang {
        // Reads this context's own configuration, so a context from english() reports EN and
        // anything unshipped also reports EN.
        val shown = context.resources.configuration.locales[0]?.language
        return SHIPPED.firstOrNull { it.code == shown } ?: Lang.EN
    }

    /** True when the rendering is English. */
    fun isLatin(context: Context): Boolean = current(context) == Lang.EN

    /**
     * apply() updates the in-memory preferences at once, so the chosen call inside applyTo below
     * already sees the new code.
     */
    fun set(activity: Activity, lang: Lang) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, lang.code).apply()
        RukoLog.log("LANGUAGE_SET lang=${lang.code}")
        Speaker.reset()
        if (Build.VERSION.SDK_INT >= 33) {
            activity.getSystemService(LocaleManager::class.java)
                ?.applicationLocales = LocaleList.forLanguageTags(lang.code)
        } else {
            applyTo(activity.application)
            activity.recreate()
        }
    }

    /**
     * Wraps [base] in the chosen language; attach before anything is inflated.
     */
    fun wrap(base: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return base // handled by the locale manager
        val lang = chosen(base) ?: return base
        val locale = Locale(lang.code)
        // This also changes the process-wide default Locale, which affects formatting outside
        // resources.
        Locale.setDefault(locale)
        // The configuration is copied so the base context's own configuration is not mutated.
        val config = Configuration(base.resources.configuration).apply { setLocale(locale) }
        return base.createConfigurationContext(config)
    }

    /** Applies the chosen language to the application's resources, for code without an Activity. */
    fun applyTo(app: Application) {
        if (Build.VERSION.SDK_INT >= 33) return
        val lang = chosen(app) ?: return
        val locale = Locale(lang.code)
        Locale.setDefault(locale)
        val config = Configuration(app.resources.configuration).apply { setLocale(locale) }
        // Mutates the shared application Resources in place, which is why it is kept below API 33.
        @Suppress("DEPRECATION")
        app.resources.updateConfiguration(config, app.resources.displayMetrics)
    }

    /**
     * A context that renders English regardless of the app language.
     */
    fun english(context: Context): Context {
        // Unlike wrap, this leaves the default Locale alone and has no API-level branch.
        val config = Configuration(context.resources.configuration).apply { setLocale(Locale.ENGLISH) }
        return context.createConfigurationContext(config)
    }
}
