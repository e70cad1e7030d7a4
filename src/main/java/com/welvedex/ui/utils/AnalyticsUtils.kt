package com.welvedex.ui.utils

import java.util.Locale

/**
 * Lowercasing uses the device locale, so output can differ between locales.
 */
object AnalyticsUtils {

    /**
     * Trims the event name, replaces spaces with underscores and lowercases it
     * @param s Event name to be formatted
     */
    fun formatEventName(s: String): String = s.trim().replace(" ", "_").lowercase(Locale.getDefault())
}
