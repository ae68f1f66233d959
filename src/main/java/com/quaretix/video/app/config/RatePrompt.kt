package com.quaretix.video.app.config

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import com.quaretix.video.R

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
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.rate_action) { _, _ -> openStorePage(activity) }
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
