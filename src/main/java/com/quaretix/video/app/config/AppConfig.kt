/*
 * Holds app-wide settings: it applies a locale code saved in the default shared preferences to a
 * context's resources, and it reads or writes the folder for saved videos, falling back to a
 * Movies subfolder when none is stored.
 */
package com.quaretix.video.app.config

import android.content.Context
import android.os.Environment
import android.preference.PreferenceManager
import com.quaretix.video.R
import com.quaretix.video.app.TheApplication
import java.io.File
import java.util.Locale

object AppConfig {
    fun applySavedLocale(context: Context?) {
        if (context != null) {
            // When no value is stored under that key, null reaches setLocale and nothing changes.
            setLocale(context, PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.dt), null))
        }
    }

    fun setLocale(context: Context,localeCode: String?) {
        if (localeCode != null) {
            // Splits on underscores and drops trailing empty parts, so "en_US" gives ["en", "US"]
            // and a language plus country, while "en_" gives ["en"] and a language only.
            val lang_country = localeCode.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val locale: Locale
            locale = if (lang_country.size > 1) {
                Locale(lang_country[0], lang_country[1])
            } else {
                Locale(lang_country[0], "")
            }
            val conf = context.resources.configuration
            conf.locale = locale
            // Updates this context's own resources, so strings looked up from it afterwards use
            // the new locale.
            context.resources.updateConfiguration(conf, null)
        }
    }
    fun setStoragePath(path: String) {
        TheApplication.setStorage(AdConfig.context,path)
    }

    fun isDebugMode(): Boolean {
        return false
    }

    val DEBUG: Boolean
        get() = isDebugMode()

    fun getPackageName(): String {
        return "com.quaretix.video"
    }

    fun getVersionName(): String {
        return "1.3.0"
    }

    fun getStoragePath(): String? {
        // A saved path wins over the default.
        return TheApplication.getSavedValue(AdConfig.context, AdConfig.storagePathKey) ?: getDefaultStoragePath()
    }

    /**
     * The folder saved videos go to until one is chosen in the settings.
     */
    fun getDefaultStoragePath(): String {
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoEditor").path
    }
}
