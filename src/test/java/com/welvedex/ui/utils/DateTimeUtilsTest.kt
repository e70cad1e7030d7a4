package com.welvedex.ui.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class DateTimeUtilsTest {
    private fun day(dayOfWeek: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_WEEK, dayOfWeek) }

    @Test
    fun isSundayOnlyOnANewSundayDate() {
        assertTrue(DateTimeUtils.isSunday(null, "a", day(Calendar.SUNDAY)))
        assertTrue(DateTimeUtils.isSunday("a", "b", day(Calendar.SUNDAY)))
        assertFalse(DateTimeUtils.isSunday("a", "a", day(Calendar.SUNDAY)))
        assertFalse(DateTimeUtils.isSunday(null, "a", day(Calendar.MONDAY)))
    }
}
