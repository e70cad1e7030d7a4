package com.galravan.sdk.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.client.createArticleSerializer
import com.galravan.sdk.core.client.createArticleSummaryListSerializer
import com.galravan.sdk.core.client.createSectionListSerializer
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.adapter.ArticleAdapter
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.SectionEmptyStateGroup
import com.galravan.sdk.ui.model.SectionHeaderGroup
import com.google.android.exoplayer2.ExoPlayerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SDK views as the app builds and fills them through the top-level functions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SdkViewsTest {

    private lateinit var activity: AppCompatActivity
    private lateinit var cosmos: Cosmos
    private val theme = CosmosUiConfig()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar) }
            .setup().get()
        cosmos = Cosmos(
            activity, CosmosCoreConfig(
                consumerKey = "key", baseUrl = "http://localhost", baseM3U8FileUrl = "http://localhost",
                narratiiveHost = "http://localhost", narratiiveHostKey = "key"
            ), theme
        )
    }

    /** Lays out every row of the list, as on a very tall screen. */
    private fun layOut(list: RecyclerView): List<View> {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun texts(rows: List<View>, id: Int): List<String> =
        rows.mapNotNull { it.findViewById<TextView>(id)?.takeIf { v -> v.visibility == View.VISIBLE }?.text?.toString() }

    @Test
    fun articleViewShowsHeaderAndWidgetsInOrder() {
        val article = createArticleSerializer().fromJson(
            """{"slug":"budget","title_text":"Budget day","authorsString":"Ann Lee","published":1700000000000,
            "section":{"id":"news","name":"News"},
            "widgets":[{"type":"text","data":{"html":"<p>First paragraph</p>"}},
              {"type":"image","data":{"image":{"title":"The hall"}}},
              {"type":"gallery","data":{"images":[{"title":"One"},{"title":"Two"}]}},
              {"type":"quote","data":{"quote":"We will grow","cite":"The minister"}},
              {"type":"no_such_widget","data":{"text":"dropped"}},
              {"type":"html","data":{"html":"<b>embed</b>"}},
              {"type":"related_article_widget","data":{"article":{"slug":"tax","title":"Tax rises"}}}]}"""
        )
        val clicked = mutableListOf<CosmosArticleStub>()
        val view = cosmos.getArticleView(
            ArticleType.LiveArticle, { clicked.add(it) }, { _, _ -> }, { },
            activity,
            emptyStateNoConnectionMsg = "offline",
            emptyStateNoConnectionLogoDrawable = null,
            false,
            null,
            onToolbarCollapse = null,
            null,
            null,
            videoThumbnailPlaceholderImageRes = null,
            adUnitId = null,
            enableDfp = true,
            bylineWithTemplatePrefix = "By ",
            byLineLinkSource = null,
            enableNotificationHandling = true,
            exoPlayer = ExoPlayerFactory.newSimpleInstance(activity),
            customWidgetLayoutMap = null,
            customHeaderLayoutMap = null,
            customRelatedLayoutMap = null,
            huaweiAdConfig = null,
            scrollToCommentSection = false,
            dateFormat = "d MMMM yyyy",
            removePubsFromRelatedWidgets = null,
            enforceUniqueAdIdInSession = false,
            enforceUniquePublisherAdId = false
        )
        cosmos.updateArticleView(view, article, true, false, null)

        val adapter = view.adapter as ArticleAdapter
        val types = (0 until adapter.itemCount).map { ArticleAdapter.WIDGETS.getOrNull(adapter.getItemViewType(it)) ?: "header" }
        assertEquals(listOf("header", "text", "image", "gallery", "quote", "html", "related_article_widget", "hr"), types)
        val rows = layOut(view)
        assertEquals("Budget day", rows[0].text(R.id.header_title))
        assertEquals("By Ann Lee", rows[0].text(R.id.header_author))
        assertEquals("First paragraph", rows[1].text(R.id.text_widget_text))
        assertEquals("The hall", rows[2].text(R.id.image_widget_title))
        assertTrue(rows[4].text(R.id.quote_widget_quote).contains("We will grow"))
        assertEquals("Tax rises", rows[6].text(R.id.summary_title))
        rows[6].findViewById<View>(R.id.summary_click).performClick()
        assertEquals(listOf("tax"), clicked.map { it.slug })
    }

    private fun listView(clicked: MutableList<CosmosArticleSummary>): RecyclerView = getArticleListView(
        cosmos, OnClickListener { clicked.add(it) }, null, null,
        true, "Latest", android.R.color.white, android.R.color.black, "Nothing here",
        "No articles yet", null, "You are offline", false,
        activity,
        { null },
        { false },
        smallLayoutMap = emptyMap(), bigLayoutMap = emptyMap(),
        numArticlesToAutoHeader = 7, loadVpWifiOnly = false,
        vpPlaceholderRef = null, preRollTag = null, feedId = "feed",
        feedKey = "key", null, false, mutableListOf(), null, false, true, true
    )

    @Test
    fun articleListShowsSummariesAndTheEmptyStateOffline() {
        val summaries = createArticleSummaryListSerializer().fromJson(
            """[{"key":1,"slug":"one","title_section_text":"First story"},
               {"key":2,"slug":"two","title_section_text":"Second story"},
               {"key":3,"slug":"three","title_section_text":"Third story"}]"""
        )
        val clicked = mutableListOf<CosmosArticleSummary>()
        val view = listView(clicked)
        updateArticleListView(cosmos, view, summaries, true, false, emptyList(), 7)

        var rows = layOut(view)
        assertEquals("Latest", rows[0].text(R.id.header_title))
        assertEquals(listOf("First story", "Second story", "Third story"), texts(rows, R.id.summary_title))
        rows[2].findViewById<View>(R.id.summary_click).performClick()
        assertEquals(listOf(2L), clicked.map { it.key })

        updateArticleListView(cosmos, view, emptyList(), false, false, emptyList(), 7)
        assertEquals(2, view.adapter!!.itemCount)
        rows = layOut(view)
        // The app asks for its own no-internet state: its title and icon, with the offline message.
        assertEquals(listOf("Nothing here"), texts(rows, R.id.empty_title))
        assertEquals(listOf("You are offline"), texts(rows, R.id.empty_msg))
    }

    @Test
    fun sectionExpandsToItsSubSections() {
        val sections = createSectionListSerializer().fromJson(
            """[{"id":"news","name":"News","subSections":[{"id":"local","name":"Local"},{"id":"world","name":"World"}]},
               {"id":"sport","name":"Sport"}]"""
        )
        val picked = mutableListOf<Pair<String, CosmosSection>>()
        val sectionClick = OnClickListener<CosmosSection> { }
        val subClick = OnClickListener<Pair<String, CosmosSection>> { picked.add(it) }
        val view = getSectionsListView(
            cosmos = cosmos, sectionsList = emptyList(), context = activity, theme = theme,
            onClickListener = sectionClick, onSubClickListener = subClick,
            emptyTitle = "No sections", emptyMsg = "None yet", placeholderImage = R.drawable.ic_cosmos_logo_black,
            headerText = "offline", isPremium = false, itemDecorationDrawableId = R.drawable.ic_cosmos_logo_black,
            layoutId = R.layout.holder_section
        )
        updateSectionsListView(
            cosmos = cosmos, listView = view, context = activity, theme = theme,
            onClickListener = sectionClick, onSubClickListener = subClick, headerText = "",
            emptyMsg = "Failed", placeholderImage = R.drawable.ic_cosmos_logo_black,
            itemDecorationDrawableId = R.drawable.ic_cosmos_logo_black, isPremium = false,
            updateItemCount = true, layoutId = R.layout.holder_section, emptyStateTitle = "offline",
            sectionsList = sections, hasSections = true, headerModel = SectionHeaderGroup("Sections"),
            emptyStateModel = SectionEmptyStateGroup()
        )
        var rows = layOut(view)
        assertEquals(listOf("Sections"), texts(rows, R.id.header_title))
        assertEquals(listOf("News", "Sport"), texts(rows, R.id.section_title))

        rows[1].performClick()
        rows = layOut(view)
        assertEquals(listOf("Local", "World"), texts(rows, R.id.sub_section_title))
        rows[3].performClick()
        assertEquals(listOf("news" to "world"), picked.map { it.first to it.second.id })
    }
}
