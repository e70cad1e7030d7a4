/*
 * Keeps bookmarked summaries in private SharedPreferences under one key, as JSON that
 * articleSummaryListToJson writes and the summary list serializer reads back. Each change reads
 * the whole list, edits it and writes it all back while holding the object's lock.
 */
package com.galravan.sdk.core.client

import android.content.Context
import com.galravan.sdk.core.model.CosmosArticleSummary
import timber.log.Timber

/**
 * The bookmarked articles, kept on the device as one JSON list, newest first.
 */
class ArticlePersistService(context: Context) {

    companion object {
        const val PREFS_NAME = "cosmos_bookmarks"
        const val ARTICLES_KEY = "articles"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val serializer = createArticleSummaryListSerializer()

    @Synchronized
    fun list(): List<CosmosArticleSummary> = prefs.getString(ARTICLES_KEY, null)?.let {
        try {
            serializer.fromJson(it)
        } catch (t: Throwable) {
            Timber.e(t, "list: bookmarks parse failed")
            null
        }
    } ?: emptyList()

    fun has(key: Long): Boolean = list().any { it.key == key }

    @Synchronized
    fun add(article: CosmosArticleSummary) = save(listOf(article) + list().filter { it.key != article.key })

    @Synchronized
    fun remove(key: Long) = save(list().filter { it.key != key })

    private fun save(articles: List<CosmosArticleSummary>) =
            prefs.edit().putString(ARTICLES_KEY, articleSummaryListToJson(articles)).apply()
}
