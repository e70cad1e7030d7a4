/*
 * Formats dates with a device-locale pattern and tells whether a Sunday check should fire.
 */
package com.welvedex.ui.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateTimeUtils {

    private val sundayFormatter by lazy { SimpleDateFormat("E MMM dd z yyyy", Locale.getDefault()) }

    fun getFormattedDateStringFromDate(currentSundayDate: Date): String {
        return sundayFormatter.format(currentSundayDate)
    }

    fun isSunday(
        oldDate: String?,
        newDate: String?,
        cal: Calendar
    ): Boolean {
        // True only on a Sunday when the dates differ or oldDate is null; equal strings give
        // false.
        return (oldDate == null || oldDate != newDate) && cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
    }
}
