package com.galravan.sdk.core.utils

import java.util.concurrent.TimeUnit

object DateTimeUtils {

    /**
     * True when an article was updated after it was published and less than 12 hours later.
     * Both values are epoch milliseconds.
     */
    fun isLessThan12Hours(published: Long?, updated: Long?): Boolean {
        if (published == null || updated == null || updated <= published) return false
        return updated - published < TimeUnit.HOURS.toMillis(12)
    }
}
