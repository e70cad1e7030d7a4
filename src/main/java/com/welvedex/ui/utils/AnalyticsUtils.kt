package com.welvedex.ui.utils

import java.util.Locale

/**
 * Lowercasing uses the root locale, so output is the same in every locale.
 */
object AnalyticsUtils {

    /**
     * Trims the event name, replaces spaces with underscores and lowercases it
     * @param eventName Event name to be formatted
     */
    fun formatEventName(eventName: String): String = eventName.trim().replace(" ", "_").lowercase(Locale.ROOT)
}
