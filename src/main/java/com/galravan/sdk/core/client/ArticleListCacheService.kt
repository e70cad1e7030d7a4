package com.galravan.sdk.core.client

import android.os.Parcel
import com.galravan.sdk.core.model.CosmosArticleSummary
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds article lists that are too big for a Bundle, in memory, under a key that does fit.
 */
class ArticleListCacheService {

    companion object {
        /** Lists whose parcel is larger than this are cached instead of being put in a Bundle. */
        const val MAX_BUNDLE_BYTES = 100 * 1024

        fun requireCaching(articles: List<CosmosArticleSummary>): Boolean {
            val parcel = Parcel.obtain()
            try {
                parcel.writeTypedList(articles)
                return parcel.dataSize() > MAX_BUNDLE_BYTES
            } finally {
                parcel.recycle()
            }
        }
    }

    private val lists = ConcurrentHashMap<Int, List<CosmosArticleSummary>>()
    private val lastKey = AtomicInteger()

    fun cache(articles: List<CosmosArticleSummary>): Int {
        val key = lastKey.incrementAndGet()
        lists[key] = articles.toList()
        return key
    }

    fun get(key: Int): List<CosmosArticleSummary>? = lists[key]
}
