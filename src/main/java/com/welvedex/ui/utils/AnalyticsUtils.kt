package com.welvedex.ui.utils

import java.util.Locale

/**
 * Lowercasing uses the root locale, so output is the same in every locale.
 */
object AnalyticsUtils {

    /**
     * Trims the event name, replaces spaces with underscores and lowercases it
     * @param s Event name to be formatted
     */
    fun formatEventName(s: String): String = s.trim().replace(" ", "_").lowercase(Locale.ROOT)
}
