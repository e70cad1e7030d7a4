package com.galravan.sdk.ui.utils

import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosArticleWidget
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.viewholder.ArticleHorizontalRuleHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ArticleUtils {

    const val ADVERT_ARTICLE_SLUG = "00-00-00_advert_article"
    private const val DATE_FORMAT = "d MMMM yyyy"
    private const val TIME_FORMAT = "HH:mm"
    private const val AUTHOR_PAGE_AD_EVERY = 5

    /**
     * The article as the article view shows it: with ads on, banner-1 after its first widget,
     * banner-2 halfway and banner-3 at the end; then the end-of-article rule. An advert article
     * is shown as it is.
     */
    fun prepareArticleForUi(article: CosmosArticle?, enableAds: Boolean, hasAdvertArticle: Boolean): CosmosArticle? {
        if (article == null || hasAdvertArticle) return article
        val widgets = article.widgetsPayload.toMutableList()
        if (enableAds) {
            widgets.add(minOf(1, widgets.size), CosmosArticleWidget(type = "banner-1"))
            widgets.add((widgets.size + 1) / 2, CosmosArticleWidget(type = "banner-2"))
            widgets.add(CosmosArticleWidget(type = "banner-3"))
        }
        widgets.add(CosmosArticleWidget(ArticleHorizontalRuleHolder.END_OF_ARTICLE_ID, "hr"))
        return article.copy(widgetsPayload = widgets)
    }

    /** The header row and a row for each widget; nothing without an article. */
    fun getHolderCount(article: CosmosArticle?, widgets: List<ProcessedWidget<*>>): Int =
        if (article == null) 0 else 1 + widgets.size

    /** The ad unit of an article: the unit, then its section and subsection. */
    fun getAdUnitId(adUnitId: String?, article: CosmosArticle?): String? {
        if (adUnitId == null || article == null) return null
        return listOfNotNull(adUnitId, article.section?.id, article.subsection?.id)
            .filter { it.isNotEmpty() }.joinToString("/")
    }

    /** An ad row the app has had to give up on (a forceHide ad) is not shown again. */
    fun filterHiddenArticlesFromList(list: List<CosmosArticleSummary>): List<CosmosArticleSummary> =
        list.filterNot { it.adConfig?.forceHide == true }

    /**
     * The list with an ad row for each banner or interscroller config: at its listPlacementIndex,
     * or else above or below the article at its offset (skipped when the list is shorter). The
     * ad at hideForPosition is made forceHide.
     */
    fun placeAdsWithListItems(
        listAdConfig: List<CosmosAdTypeConfig>,
        articles: List<CosmosArticleSummary>,
        bigArticlePositionMultiple: Int,
        hideForPosition: Int?
    ): List<CosmosArticleSummary> {
        val result = articles.toMutableList()
        listAdConfig.filter { it.adType != CosmosAdTypeConfig.AdType.Interstitial }
            .sortedBy { it.listPlacementIndex ?: it.offset }
            .forEachIndexed { n, config ->
                val index = config.listPlacementIndex ?: articles.getOrNull(config.offset)?.let { anchor ->
                    result.indexOf(anchor) + if (config.position == CosmosAdTypeConfig.AdPosition.Below) 1 else 0
                } ?: return@forEachIndexed
                result.add(index.coerceIn(0, result.size), adSummary(-(n + 1L), config))
            }
        if (hideForPosition != null) {
            result.getOrNull(hideForPosition)?.adConfig?.let {
                result[hideForPosition] = result[hideForPosition].copy(adConfig = it.copy(forceHide = true))
            }
        }
        return result
    }

    /** The author page's list: with ads on, an ad row after every fifth article. */
    fun prepareArticleListForUiWithAds(list: List<CosmosArticleSummary>, enableAds: Boolean?): List<CosmosArticleSummary> {
        if (enableAds != true) return list
        return list.flatMapIndexed { i, summary ->
            if ((i + 1) % AUTHOR_PAGE_AD_EVERY != 0) listOf(summary) else listOf(
                summary,
                adSummary(-(i + 1L), CosmosAdTypeConfig(
                    typeKey = "banner-${(i + 1) / AUTHOR_PAGE_AD_EVERY}",
                    adType = CosmosAdTypeConfig.AdType.Banner,
                    autoReload = false,
                    position = CosmosAdTypeConfig.AdPosition.Below,
                    offset = i
                ))
            )
        }
    }

    /**
     * The articles to page through from the list: without its ad rows, and with an interstitial
     * advert page after every interstitial.offset articles, counted both ways from the selected one.
     */
    fun removeListAdsAndPlaceInterstitialAds(
        articles: List<CosmosArticleSummary>,
        interstitial: CosmosAdTypeConfig,
        selectedIndex: Int
    ): List<CosmosArticleSummary> {
        val clean = articles.filter { it.adConfig == null }
        val every = interstitial.offset
        if (every <= 0) return clean
        val selected = clean.indexOf(articles.getOrNull(selectedIndex)).coerceAtLeast(0)
        val result = mutableListOf<CosmosArticleSummary>()
        clean.forEachIndexed { i, summary ->
            val distance = i - selected
            if (distance < 0 && -distance % every == 0) result.add(advert(result.size, interstitial))
            result.add(summary)
            if (distance > 0 && distance % every == 0) result.add(advert(result.size, interstitial))
        }
        return result
    }

    private fun advert(index: Int, config: CosmosAdTypeConfig) =
        CosmosArticleSummary(key = -(index + 1L), slug = ADVERT_ARTICLE_SLUG, adConfig = config)

    private fun adSummary(key: Long, config: CosmosAdTypeConfig) =
        CosmosArticleSummary(key = key, slug = config.typeKey, adConfig = config)

    fun getFullDateTimeString(date: Long, language: String?, dateFormatString: String?): String =
        format(date, "${dateFormatString ?: DATE_FORMAT} $TIME_FORMAT", language)

    fun getNoTimeDateTimeString(date: Long, language: String?, dateFormatString: String?): String =
        format(date, dateFormatString ?: DATE_FORMAT, language)

    private fun format(date: Long, pattern: String, language: String?): String {
        val locale = if (language.isNullOrEmpty()) Locale.getDefault() else Locale(language)
        return SimpleDateFormat(pattern, locale).format(Date(date))
    }

    /** The read time as shown before "min read": the backend gives it in whole minutes. */
    fun readDurationMinutes(readDuration: Int): Any = readDuration

    /** The HTML without its inline styles, so that it fits the widget. */
    fun htmlWidgetStyleRemoval(htmlBody: String): String =
        htmlBody.replace(Regex("""\sstyle\s*=\s*("[^"]*"|'[^']*')""", RegexOption.IGNORE_CASE), "")
}
