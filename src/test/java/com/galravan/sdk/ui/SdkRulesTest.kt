/*
 * Robolectric tests of the SDK's list and layout rules, run on hand-built models. They cover which
 * article widgets are kept and how small list items are promoted, where banner and interstitial
 * ads are inserted, and which roadblock an article gets. They also check how font sizes map, and
 * that the UI config survives a parcel. The helpers card, summaries, banner and rows build minimal
 * inputs and turn results into string lists, with each ad row named by its typeKey and each
 * article by its slug.
 */
package com.galravan.sdk.ui

import android.os.Parcel
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosAdTypeConfig.AdPosition
import com.galravan.sdk.core.model.CosmosAdTypeConfig.AdType
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosArticleWidget
import com.galravan.sdk.core.model.CosmosArticleWidgetData
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.CosmosUiConfig.FontSizes
import com.galravan.sdk.ui.utils.ArticleUtils
import com.galravan.sdk.ui.utils.ArticleWidgetUtils
import com.galravan.sdk.ui.utils.ArticleWidgetUtils.RoadblockType
import com.galravan.sdk.ui.utils.UiUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules that the article and list views rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SdkRulesTest {

    /**
     * A null slug gives a card with no article stub at all.
     */
    private fun card(slug: String?, type: String = "related_article_widget") =
        CosmosArticleWidget(type = type, data = CosmosArticleWidgetData(article = slug?.let { CosmosArticleStub(slug = it) }))

    @Test
    fun widgetListKeepsSupportedWidgetsAndCardsWithTheirArticle() {
        val widgets = listOf(
            CosmosArticleWidget("w1", "text", CosmosArticleWidgetData(text = "a")),
            CosmosArticleWidget(type = "poll"),
            card("a"),
            card(null),
            card("b", "article_list_small_item"),
            card("c", "article_list_small_item"),
            card("d", "article_list_small_item")
        )
        // Expected result: the text widget is kept with its id, while the poll and the card
        // without an article are dropped. Of the three small items, the one at index 1 among them,
        // "c", becomes the big item. Every kept card carries its stub as processedData, in input
        // order.
        val processed = ArticleWidgetUtils.filterAndProcessWidgetList(
            widgets, largeArticleListItemPosition = 1
        )
        assertEquals(
            listOf("text", "related_article_widget", "article_list_small_item", "article_list_big_item", "article_list_small_item"),
            processed.map { it.type }
        )
        assertEquals("w1", processed[0].id)
        assertEquals(listOf("a", "b", "c", "d"), processed.drop(1).map { (it.processedData as CosmosArticleStub).slug })
        // With position -1 no small item is promoted.
        assertEquals(
            listOf("article_list_small_item", "article_list_small_item"),
            ArticleWidgetUtils.filterAndProcessWidgetList(widgets.takeLast(2), largeArticleListItemPosition = -1).map { it.type }
        )
    }

    @Test
    fun articleGetsItsAdsAndEndOfArticleRule() {
        val article = CosmosArticle(slug = "a", widgetsPayload = (1..4).map { CosmosArticleWidget(type = "text", id = "t$it") })
        // With ads on, four text widgets gain three banners and a trailing not_important marker,
        // in the order listed. Rows without an id are shown by their type.
        val withAds = ArticleUtils.prepareArticleForUi(article, true, false)!!.widgetsPayload
        assertEquals(
            listOf("t1", "banner-1", "t2", "banner-2", "t3", "t4", "banner-3", "not_important"),
            withAds.map { it.id ?: it.type }
        )
        // With ads off, only the end-of-article marker is added.
        assertEquals(listOf("t1", "t2", "t3", "t4", "not_important"),
            ArticleUtils.prepareArticleForUi(article, false, false)!!.widgetsPayload.map { it.id })
        val advert = article.copy(slug = ArticleUtils.ADVERT_ARTICLE_SLUG)
        // The advert placeholder article comes back unchanged even with ads on.
        assertEquals(advert, ArticleUtils.prepareArticleForUi(advert, true, true))
    }

    private fun summaries(n: Int) = (1..n).map { CosmosArticleSummary(key = it.toLong(), slug = "s$it") }

    private fun banner(key: String, offset: Int, position: AdPosition = AdPosition.Below, index: Int? = null) =
        CosmosAdTypeConfig(key, AdType.Banner, autoReload = false, position = position, offset = offset, listPlacementIndex = index)

    private fun List<CosmosArticleSummary>.rows() = map { it.adConfig?.typeKey ?: it.slug }

    @Test
    fun adsArePlacedBesideTheirArticleOrAtTheirIndex() {
        // Offsets count articles from 0. banner-1 at 0 goes below s1, and top at 2 with Above goes
        // before s3. banner-2 at 3 goes below s4, but after fixed, which is pinned at list index
        // 6. late at offset 9 is past the five articles and does not appear.
        val configs = listOf(
            banner("banner-2", 3), banner("banner-1", 0), banner("top", 2, AdPosition.Above),
            banner("late", 9), banner("fixed", 0, index = 6)
        )
        val placed = ArticleUtils.placeAdsWithListItems(configs, summaries(5), 7, null)
        assertEquals(listOf("s1", "banner-1", "s2", "top", "s3", "s4", "fixed", "banner-2", "s5"), placed.rows())
        assertTrue(placed.none { it.adConfig?.forceHide == true })

        // The last argument is a row index. Row 1 is banner-1, which is marked forceHide while
        // every row stays in place.
        val hidden = ArticleUtils.placeAdsWithListItems(configs, summaries(5), 7, 1)
        assertTrue(hidden[1].adConfig!!.forceHide)
        assertEquals(placed.rows(), hidden.rows())
        // A hidden ad row is dropped from what the list shows next.
        assertEquals(placed.size - 1, ArticleUtils.filterHiddenArticlesFromList(hidden).size)
        // Not an ad: nothing to hide.
        assertEquals(placed, ArticleUtils.placeAdsWithListItems(configs, summaries(5), 7, 0))
    }

    @Test
    fun pagerGetsInterstitialsCountedFromTheSelectedArticle() {
        // The list is s1, banner-1, s2 to s7. The pager drops banner-1 and counts from the index
        // of s4 in this list.
        val list = ArticleUtils.placeAdsWithListItems(listOf(banner("banner-1", 0)), summaries(7), 7, null)
        val interstitial = CosmosAdTypeConfig("native-1", AdType.Interstitial, autoReload = false, position = AdPosition.Below, offset = 2)
        // Offset 2 from the selected s4: two articles on, after s6, and two back, before s2, each
        // get an interstitial.
        val pages = ArticleUtils.removeListAdsAndPlaceInterstitialAds(list, interstitial, list.indexOfFirst { it.slug == "s4" })
        assertEquals(
            listOf("s1", "ad", "s2", "s3", "s4", "s5", "s6", "ad", "s7"),
            pages.map { if (it.slug == ArticleUtils.ADVERT_ARTICLE_SLUG) "ad" else it.slug }
        )
        // All page keys are distinct, so the two inserted ads differ from each other and from the
        // articles.
        assertEquals(pages.size, pages.map { it.key }.toSet().size)
    }

    @Test
    fun roadblockDependsOnAccessAndSignIn() {
        // With the first flag true, premium gives PremiumRoadblock; with it false,
        // AuthPremiumRoadblock. registration blocks only when the flag is false, and a null access
        // type blocks no one.
        assertEquals(RoadblockType.PremiumRoadblock, ArticleWidgetUtils.getRoadblockType(true, "premium"))
        assertEquals(RoadblockType.AuthPremiumRoadblock, ArticleWidgetUtils.getRoadblockType(false, "premium"))
        assertEquals(RoadblockType.AuthRoadblock, ArticleWidgetUtils.getRoadblockType(false, "registration"))
        assertTrue(ArticleWidgetUtils.isRoadBlockedArticle(true, "premium"))
        assertTrue(ArticleWidgetUtils.isRoadBlockedArticle(false, "registration"))
        assertFalse(ArticleWidgetUtils.isRoadBlockedArticle(true, "registration"))
        assertFalse(ArticleWidgetUtils.isRoadBlockedArticle(false, null))
    }

    @Test
    fun fontSizesMapToSeekBarPositionsAndTextSizes() {
        // The three sizes map to 0, 1 and 2 and back again. An out-of-range 7 falls back to
        // MEDIUM.
        assertEquals(listOf(0, 1, 2), FontSizes.values().map { UiUtils.getIntSizeForFontSize(it) })
        assertEquals(FontSizes.values().toList(), (0..2).map { UiUtils.getFontSizeForInt(it) })
        assertEquals(FontSizes.MEDIUM, UiUtils.getFontSizeForInt(7))
        assertEquals(
            listOf(R.dimen.cosmos_label_small, R.dimen.cosmos_label_medium, R.dimen.cosmos_label_large),
            FontSizes.values().map { UiUtils.getArticleTextSize(it) }
        )
        // The app sets the size through bdlFontSize; the article text reads fontSize.
        assertEquals(FontSizes.LARGE, UiUtils.getDefaultUiConfig().copy(bdlFontSize = FontSizes.LARGE).fontSize)
    }

    @Test
    fun uiConfigSurvivesABundle() {
        // Every field is set away from its default, so the parcel equality covers them.
        val config = CosmosUiConfig(
            colorAccent = 1, colorSection = 2, bdlFontSize = FontSizes.SMALL, customLineSpacing = true,
            lineSpacingMultiplier = 1.5f, colorHighlight = 0xFF0A0B0C.toInt(), fontLoraBold = 7, maxLatestArticles = 6
        )
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(config, CosmosUiConfig.CREATOR.createFromParcel(parcel))
        // webLinkColour is the highlight colour as #RRGGBB with the alpha dropped: 0xFF0A0B0C
        // gives #0A0B0C.
        assertEquals("#0A0B0C", config.webLinkColour)
    }
}
