package ru.alvonex.launcher.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import ru.alvonex.launcher.prefs.LauncherPreferences

/**
 * Контекст с языком, выбранным в настройках лаунчера.
 */
object LocaleHelper {
    fun wrapContext(context: Context): Context {
        val locale = Locale(LauncherPreferences(context).language)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
