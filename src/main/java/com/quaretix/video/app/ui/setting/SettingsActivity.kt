/*
 * Shows the saved language, the storage folder and the version, and lets the user change the first
 * two. onCreate finds the value views, wires each row to its dialog and then fills the values
 * through showValues. The language is kept in the default shared preferences under the key
 * R.string.dt: savedLanguage reads it, setLanguage writes or removes it, applies the locale and
 * recreates the screen. The folder goes through AppConfig instead, and its dialog updates the
 * label in place.
 */
package com.quaretix.video.app.ui.setting

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import butterknife.ButterKnife
import com.quaretix.video.R
import com.quaretix.video.app.config.AppConfig
import com.quaretix.video.app.ui.base.BaseToolbarActivity
import com.quaretix.video.util.CommonUtil
import java.util.Locale

/**
 * Settings: the language of the app, the folder saved videos go to, and the version.
 */
class SettingsActivity : BaseToolbarActivity() {

    /**
     * Assigned in onCreate before showValues first writes to them; reading them any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var languageValue: TextView
    private lateinit var folderValue: TextView

    override fun getLayoutId(): Int = R.layout.activity_settings

    override fun getScreenName(): String = TAG

    override fun getTitleText(): String = getString(R.string.settings)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        languageValue = ButterKnife.findById(this, R.id.settings_language_value)
        folderValue = ButterKnife.findById(this, R.id.settings_folder_value)
        val versionValue: TextView = ButterKnife.findById(this, R.id.settings_version_value)
        versionValue.text = AppConfig.getVersionName()

        ButterKnife.findById<View>(this, R.id.settings_language).setOnClickListener { chooseLanguage() }
        ButterKnife.findById<View>(this, R.id.settings_folder).setOnClickListener { chooseFolder() }
        // Runs after the views are looked up, since it writes into them.
        showValues()
    }

    private fun showValues() {
        val saved = savedLanguage()
        // No saved value means the device language is in use, so the system-default label is
        // shown; a saved "de" shows "Deutsch".
        languageValue.text = if (saved == null) getString(R.string.settings_system_default) else displayName(saved)
        folderValue.text = AppConfig.getStoragePath()
    }

    /**
     * Null when no language was ever chosen or when system default was picked, because
     * setLanguage(null) removes the key.
     */
    private fun savedLanguage(): String? =
            PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.dt), null)

    /**
     * The first choice clears the saved language, so the device's language is used again.
     */
    private fun chooseLanguage() {
        // Entry 0 is the system default, so LANGUAGES[i] sits at entry i + 1.
        val labels = arrayOf(getString(R.string.settings_system_default)) + LANGUAGES.map { displayName(it) }
        // A saved "de" gives indexOf 2, so entry 3 is checked; no saved value, or one missing from
        // LANGUAGES (indexOf -1), checks entry 0.
        val checked = savedLanguage()?.let { LANGUAGES.indexOf(it) + 1 } ?: 0
        AlertDialog.Builder(this)
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(labels, checked) { dialog, which ->
                    dialog.dismiss()
                    // Maps the entry back: 0 gives null, 2 gives LANGUAGES[1], "es".
                    setLanguage(if (which == 0) null else LANGUAGES[which - 1])
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * Saves the language under the key AppConfig.applySavedLocale reads, applies it to the
     * application, and shows this screen again in it. Screens opened from now on start in it.
     */
    private fun setLanguage(language: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        if (language == null) {
            editor.remove(getString(R.string.dt))
        } else {
            editor.putString(getString(R.string.dt), language)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
        // For system default the device's own locale, such as "en_US", is applied, read from the
        // system resources.
        AppConfig.setLocale(applicationContext, language ?: Resources.getSystem().configuration.locale.toString())
        // onCreate runs again, so showValues reloads the labels in the new language.
        recreate()
    }

    private fun chooseFolder() {
        val input = EditText(this)
        input.setSingleLine(true)
        input.setText(AppConfig.getStoragePath())
        AlertDialog.Builder(this)
                .setTitle(R.string.settings_folder)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val path = input.text.toString().trim()
                    // Input that is empty after trimming is ignored and the old folder stays.
                    if (path.isNotEmpty()) {
                        AppConfig.setStoragePath(path)
                        folderValue.text = path
                    }
                }
                .show()
    }

    companion object {
        private val TAG = CommonUtil.getTag(SettingsActivity::class.java)

        /**
         * Language choices, in the form AppConfig.setLocale reads ("language" or
         * "language_COUNTRY"): the languages res/ holds strings for.
         */
        private val LANGUAGES = arrayOf("en", "es", "de")

        /**
         * Names the language in itself with a capital first letter: "es" gives "español", shown as
         * "Español"; "pt_BR" would build Locale("pt", "BR").
         */
        private fun displayName(language: String): String {
            val parts = language.split("_")
            val locale = if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
            val name = locale.getDisplayName(locale)
            return name.substring(0, 1).uppercase(locale) + name.substring(1)
        }

        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
    }
}
