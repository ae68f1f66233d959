package com.quaretix.video.app.config

import com.quaretix.video.util.Logger

/**
 * Screen and event tracking. There is no analytics service behind it: events are written to the
 * debug log.
 */
object Analytics {

    private const val TAG = "Analytics"

    @JvmField
    val instance: Analytics = this

    @JvmOverloads
    fun logEvent(category: String, action: String, label: Any? = null) {
        Logger.info(TAG, if (label == null) "$category / $action" else "$category / $action / $label")
    }

    fun trackEvent(category: String, action: String) = logEvent(category, action)

    fun trackScreen(name: String) {
        Logger.info(TAG, "screen: $name")
    }
}
