package com.quaretix.video.app.config

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog

/**
 * Asks the user to rate the app and opens its Play Store page when they agree. When to ask is
 * decided by the caller.
 */
object RatePrompt {

    fun showRateDialog(activity: Activity?) {
        if (activity == null || activity.isFinishing) {
            return
        }
        AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy making videos with this app, please take a moment to rate it.")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Rate") { _, _ -> openStorePage(activity) }
                .show()
    }

    /**
     * Opens the Play Store app on this app's page, or the store's web page when the Play Store
     * app is missing.
     */
    private fun openStorePage(activity: Activity) {
        val packageName = AppConfig.getPackageName()
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            } catch (e2: ActivityNotFoundException) {
            }
        }
    }
}
