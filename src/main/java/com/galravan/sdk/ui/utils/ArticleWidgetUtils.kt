package com.galravan.sdk.ui.utils

import android.net.Uri
import com.galravan.sdk.core.model.CosmosArticleWidget
import com.galravan.sdk.ui.adapter.ArticleAdapter
import com.galravan.sdk.ui.model.CosmosContentType
import com.galravan.sdk.ui.model.ProcessedWidget

object ArticleWidgetUtils {

    /** What stands in place of an article the reader may not see. */
    sealed class RoadblockType {
        /** A premium article: subscribe. */
        object PremiumRoadblock : RoadblockType()

        /** A premium article for a reader not signed in: sign in or subscribe. */
        object AuthPremiumRoadblock : RoadblockType()

        /** A registration article for a reader not signed in: sign in or register. */
        object AuthRoadblock : RoadblockType()
    }

    private const val ARTICLE_LIST_SMALL_ITEM = "article_list_small_item"
    private const val ARTICLE_LIST_BIG_ITEM = "article_list_big_item"

    /** The widget types that the article view can show. */
    val supportedServerTypes: Set<String> by lazy { ArticleAdapter.WIDGETS.toSet() }

    /** The processed data of the article cards: the article each one links to. */
    val processMap: Map<String, (CosmosArticleWidget) -> Any?> by lazy {
        listOf("related_article_widget", ARTICLE_LIST_SMALL_ITEM, ARTICLE_LIST_BIG_ITEM)
            .associateWith { { widget: CosmosArticleWidget -> widget.data?.article } }
    }

    fun getRoadblockType(isLoggedIn: Boolean, contentType: String?): RoadblockType = when {
        contentType == CosmosContentType.PREMIUM && isLoggedIn -> RoadblockType.PremiumRoadblock
        contentType == CosmosContentType.PREMIUM -> RoadblockType.AuthPremiumRoadblock
        else -> RoadblockType.AuthRoadblock
    }

    /** Premium articles are always blocked; registration ones until the reader signs in. */
    fun isRoadBlockedArticle(isLoggedIn: Boolean, contentType: String?): Boolean =
        contentType == CosmosContentType.PREMIUM ||
            (contentType == CosmosContentType.REGISTRATION && !isLoggedIn)

    /**
     * The rows of an article body: the widgets of a supported type, each with its processed data.
     * A widget whose processing gives nothing (a card without its article) is dropped. The small
     * article-list item at largeArticleListItemPosition (counted among the article-list items; -1
     * for none) is shown big.
     */
    fun filterAndProcessWidgetList(
        widgets: List<CosmosArticleWidget>,
        supportedServerTypes: Set<String> = this.supportedServerTypes,
        processMap: Map<String, (CosmosArticleWidget) -> Any?> = this.processMap,
        largeArticleListItemPosition: Int
    ): List<ProcessedWidget<*>> {
        var listItemIndex = 0
        return widgets.mapNotNull { widget ->
            var type = widget.type?.takeIf { it in supportedServerTypes } ?: return@mapNotNull null
            if (type == ARTICLE_LIST_SMALL_ITEM || type == ARTICLE_LIST_BIG_ITEM) {
                if (listItemIndex++ == largeArticleListItemPosition) type = ARTICLE_LIST_BIG_ITEM
            }
            val process = processMap[type]
            val processed = if (process != null) process(widget) ?: return@mapNotNull null else widget.data
            ProcessedWidget(type, widget.id, widget.data, processed)
        }
    }

    /** A map image of the place, or null without a key to ask for one. */
    fun getStaticMapUrl(destination: String, zoom: String, apiKey: String?): String? {
        if (apiKey.isNullOrEmpty()) return null
        return Uri.parse("https://maps.googleapis.com/maps/api/staticmap").buildUpon()
            .appendQueryParameter("center", destination)
            .appendQueryParameter("zoom", zoom)
            .appendQueryParameter("size", "640x320")
            .appendQueryParameter("markers", destination)
            .appendQueryParameter("key", apiKey)
            .build().toString()
    }

    /** The place on the maps web site. */
    fun getMapUri(destination: String): Uri =
        Uri.parse("https://www.google.com/maps/search/").buildUpon()
            .appendQueryParameter("api", "1")
            .appendQueryParameter("query", destination)
            .build()

    private val youtubeIdPattern =
        Regex("""(?:youtu\.be/|youtube(?:-nocookie)?\.com/(?:embed/|v/|shorts/|watch\?(?:.*&)?v=))([\w-]{11})""")

    /** The video id of a YouTube address (watch, short, embed or youtu.be), else null. */
    fun getYoutubeVideoId(url: String?): String? =
        url?.let { youtubeIdPattern.find(it)?.groupValues?.get(1) }
}
