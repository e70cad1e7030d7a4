/*
 * Robolectric tests that build the SDK's views in an AppCompatActivity the way an app does. Each
 * view is filled from a StubBackend started per test, then checked for what it binds and what its
 * clicks do. fetch waits up to ten seconds for one callback and returns the result, or the
 * CosmosError cast to T. A failure or a timeout therefore shows up where the result is used.
 * layOut measures a list at 1080 by 20000 pixels so every row exists as a child view, and text and
 * texts read TextViews from those rows. Main-looper idling follows the clicks and bridge calls
 * whose effects run on the main thread.
 */
package com.galravan.sdk.ui

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.getArticleList
import com.galravan.sdk.core.getArticleWithSlug
import com.galravan.sdk.core.getSections
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleWidget
import com.galravan.sdk.core.model.CosmosArticleWidgetData
import com.galravan.sdk.core.model.CosmosCommentsMeta
import com.galravan.sdk.core.model.CosmosWidgetDataMeta
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.adapter.ArticleAdapter
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.fragment.ArticleGalleryFragment
import com.galravan.sdk.ui.fragment.CommentsFragment
import com.galravan.sdk.ui.fragment.FontSettingsFragment
import com.galravan.sdk.ui.fragment.HtmlWidgetFragment
import com.galravan.sdk.ui.fragment.SettingsFragment
import com.galravan.sdk.ui.fragment.YouTubePlayerFragment
import com.galravan.sdk.ui.model.CosmosSettingsConfig
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.SectionEmptyStateGroup
import com.galravan.sdk.ui.model.SectionHeaderGroup
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.viewholder.ArticleHeaderHolder
import com.galravan.sdk.ui.viewholder.ArticleStubWidgetHolder
import com.galravan.sdk.ui.viewholder.ArticleYoutubeHolder
import com.google.android.exoplayer2.ExoPlayerFactory
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.StubBackend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The SDK views as the app builds and fills them through the top-level functions, from the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SdkViewsTest {

    private lateinit var activity: AppCompatActivity
    private lateinit var cosmos: Cosmos
    /**
     * One default CosmosUiConfig, given both to Cosmos and to the views built directly.
     */
    private val theme = CosmosUiConfig()

    private lateinit var server: StubBackend

    @Before
    fun setUp() {
        // The theme is set before setup so the AppCompat views inflate under an AppCompat theme.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar) }
            .setup().get()
        server = StubBackend(0).start()
        cosmos = Cosmos(
            activity, CosmosCoreConfig(
                consumerKey = "key", baseUrl = server.baseUrl, baseM3U8FileUrl = server.baseUrl,
                narratiiveHost = server.baseUrl, narratiiveHostKey = "key"
            ), theme
        )
    }

    @After
    fun tearDown() = server.stop()

    /** A call to the stub backend, waited for (its callback comes on another thread). */
    private fun <T> fetch(call: (AsyncResponse<T>) -> Unit): T {
        // Putting the value from the callback thread and polling it here carries it across threads
        // with the right visibility.
        val result = LinkedBlockingQueue<Any>()
        call(object : AsyncResponse<T> {
            override fun onSuccess(r: T) { result.put(r as Any) }
            override fun onFail(e: CosmosError) { result.put(e) }
        })
        @Suppress("UNCHECKED_CAST")
        return result.poll(10, TimeUnit.SECONDS) as T
    }

    /** Lays out every row of the list, as on a very tall screen. */
    private fun layOut(list: RecyclerView): List<View> {
        // An exact height of 20000 px makes RecyclerView bind all rows at once, not just those in
        // the first screenful.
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

    /**
     * A live-article view in which only onClick is observed; the related-article cards call it.
     * The other callbacks do nothing, and the view gets a new ExoPlayer of its own.
     */
    private fun articleView(onClick: (CosmosArticleStub) -> Unit): RecyclerView = cosmos.getArticleView(
            ArticleType.LiveArticle, onClick, { _, _ -> }, { },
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

    @Test
    fun articleViewShowsHeaderAndWidgetsInOrder() {
        val article = fetch<CosmosArticle> { getArticleWithSlug(cosmos, "why-the-budget-needs-reform", it) }
        val clicked = mutableListOf<CosmosArticleStub>()
        val view = articleView { clicked.add(it) }
        cosmos.updateArticleView(view, article, true, false, null)

        val adapter = view.adapter as ArticleAdapter
        // A view type outside ArticleAdapter.WIDGETS is shown as "header"; only the first row has
        // one.
        fun types() = (0 until adapter.itemCount).map { ArticleAdapter.WIDGETS.getOrNull(adapter.getItemViewType(it)) ?: "header" }
        // The widget rows follow the payload order and end with the hr divider.
        assertEquals(listOf("header", "text", "image", "text", "quote", "html", "related_article_widget", "hr"), types())
        var rows = layOut(view)
        assertEquals("Why the budget needs reform", rows[0].text(R.id.header_title))
        // The byline is the "By " prefix given to getArticleView followed by the author's name.
        assertEquals("By Thandi Mokoena", rows[0].text(R.id.header_author))
        assertTrue(rows[1].text(R.id.text_widget_text).startsWith("Spending rules have not kept pace."))
        assertEquals("Photo for Why the budget needs reform", rows[2].text(R.id.image_widget_descript))
        assertTrue(rows[4].text(R.id.quote_widget_quote).contains("We expect the trend to continue."))
        assertEquals("Rand firms as exports rise", rows[6].text(R.id.summary_title))
        // Clicking the related card passes that card's stub to onClick.
        rows[6].findViewById<View>(R.id.summary_click).performClick()
        assertEquals(listOf("rand-firms-as-exports-rise"), clicked.map { it.slug })

        // Another article replaces it; its gallery opens full screen, a page per image.
        cosmos.updateArticleView(view, fetch<CosmosArticle> { getArticleWithSlug(cosmos, "rand-firms-as-exports-rise", it) }, true, false, null)
        // The second article replaces the first in the same adapter. It now has a gallery and two
        // related cards.
        assertEquals(listOf("header", "text", "image", "text", "quote", "gallery") + List(2) { "related_article_widget" } + "hr", types())
        rows = layOut(view)
        rows[5].findViewById<View>(R.id.gallery_widget_icon).performClick()
        // Idling lets the gallery's fragment transaction run before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val gallery = activity.supportFragmentManager.findFragmentByTag(ArticleGalleryFragment.TAG)!!
        // The full-screen ViewPager2 has one page per gallery image, three here.
        assertEquals(3, (gallery.requireView() as ViewPager2).adapter!!.itemCount)
    }

    @Test
    fun settingsOpenSignInAndTheAppsScreens() {
        // SignIn is a bare activity, so the started intent can be matched by its class name.
        val config = CosmosSettingsConfig(
            signInActivity = SignIn::class.java, reloadActivity = AppCompatActivity::class.java,
            cosmosSettingsAppVersion = "3.0.2", cosmosSettingsAppVersionCode = 31,
            cosmosSettingsAccentColor = cosmos.getUi().uiConfig.colorAccent,
            cosmosAppSettingsAboutPageId = "about", cosmosAppSettingsContactPageId = "contact",
            cosmosAppSettingsTermPageId = "terms", cosmosAppSettingsPrivacyPageId = "privacy",
            applicationId = "com.example"
        )
        val fragment = cosmos.getSettingsFragment(false, config, theme)
        var bookmarks = 0
        fragment.setOpenBookmarksFragment { bookmarks++ }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Preferences are found by their string-resource keys once the fragment is committed.
        fun pref(key: Int) = fragment.findPreference<Preference>(activity.getString(key))!!

        // The version summary joins name and code as "3.0.2 (31)". The font-settings entry is
        // hidden with these arguments.
        assertEquals("3.0.2 (31)", pref(R.string.pref_app_version).summary)
        assertFalse(pref(R.string.pref_font_settings).isVisible)
        pref(R.string.pref_bookmarks).performClick()
        assertEquals(1, bookmarks)
        // Sign in starts the configured signInActivity. An app page starts an activity carrying
        // its page id under SLUG_KEY.
        pref(R.string.pref_sign_in).performClick()
        assertEquals(SignIn::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        pref(R.string.pref_app_terms).performClick()
        assertEquals("terms", shadowOf(activity).nextStartedActivity.getStringExtra(SettingsFragment.SLUG_KEY))
    }

    class SignIn : AppCompatActivity()

    @Test
    fun fullScreenHtmlOpensFromItsButton() {
        val view = articleView { }
        /**
         * An html widget holding this iframe is expected to show the full-screen launcher button.
         */
        val crossword = CosmosArticleWidget(type = "html", data = CosmosArticleWidgetData(
            html = "<iframe src=\"https://puzzles.amuselabs.com/x\"></iframe>"))
        cosmos.updateArticleView(view, CosmosArticle(slug = "puzzle", widgetsPayload = listOf(crossword)), true, false, null)
        /**
         * Row 0 is the header, so the html widget is row 1.
         */
        val button = layOut(view)[1].findViewById<View>(R.id.html_launcher)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(HtmlWidgetFragment.TAG) is HtmlWidgetFragment)
    }

    @Test
    fun commentsLoadTheThreadAndAgainAfterSignIn() {
        // The meta carries the signed auth string that must reach the thread page.
        val meta = CosmosCommentsMeta("bd", "https://example.com/a/", "a", "signed-auth", "api-key")
        val fragment = createCommentsFragment(cosmos, meta)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val webView = fragment.requireView().findViewById<WebView>(R.id.comments_webview)
        val web = shadowOf(webView)
        // The thread page is loaded as base64 data; decoding it exposes the script values to
        // check.
        fun thread() = String(Base64.decode(web.lastLoadData.data, Base64.DEFAULT))
        assertTrue(thread().contains("remote_auth_s3 = 'signed-auth'"))

        // Loading an empty page replaces lastLoadData, so the next check sees only the reload that
        // follows sign-in.
        webView.loadData("", "text/html", null)
        // Finishing on the login-success page makes the fragment load the thread again with the
        // same auth.
        web.webViewClient.onPageFinished(webView, "https://disqus.com/next/login-success/")
        assertTrue(thread().contains("remote_auth_s3 = 'signed-auth'"))
        // A link to one of the publication's articles opens it in the app.
        assertEquals("rand-firms", (fragment as CommentsFragment).slugIfArticleIsDeepLink(Intent.ACTION_VIEW, "https://www.publisher.example/news/rand-firms"))
    }

    /**
     * Arguments are positional. This list gets the "Latest" header, the "Nothing here" empty title
     * and the "You are offline" message that the checks look for.
     */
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
        val summaries = fetch<List<CosmosArticleSummary>> { cosmos.getArticleList(it, 1, 3, null, null, null, "bd", null, false) }
        val clicked = mutableListOf<CosmosArticleSummary>()
        val view = listView(clicked)
        // Row 0 is the header and the summaries follow, so row 2 is the second summary.
        updateArticleListView(cosmos, view, summaries, true, false, emptyList(), 7)

        var rows = layOut(view)
        assertEquals("Latest", rows[0].text(R.id.header_title))
        assertEquals(summaries.map { it.title_section_text }, texts(rows, R.id.summary_title))
        rows[2].findViewById<View>(R.id.summary_click).performClick()
        assertEquals(listOf(summaries[1]), clicked)

        // An empty update with the connection flag false leaves two items: the header and the
        // empty state.
        updateArticleListView(cosmos, view, emptyList(), false, false, emptyList(), 7)
        assertEquals(2, view.adapter!!.itemCount)
        rows = layOut(view)
        // The app asks for its own no-internet state: its title and icon, with the offline message.
        assertEquals(listOf("Nothing here"), texts(rows, R.id.empty_title))
        assertEquals(listOf("You are offline"), texts(rows, R.id.empty_msg))
    }

    @Test
    fun sectionExpandsToItsSubSections() {
        val sections = fetch<List<CosmosSection>> { cosmos.getSections(it) }
        val picked = mutableListOf<Pair<String, CosmosSection>>()
        val sectionClick = OnClickListener<CosmosSection> { }
        val subClick = OnClickListener<Pair<String, CosmosSection>> { picked.add(it) }
        // The view starts empty; the update below supplies the sections and the header and
        // empty-state models.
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
        // After both creation and update, exactly one divider decoration is present.
        assertEquals("divider, once", 1, view.itemDecorationCount)
        var rows = layOut(view)
        assertEquals(listOf("Sections"), texts(rows, R.id.header_title))
        assertEquals(sections.map { it.name }, texts(rows, R.id.section_title))

        // Row 0 is the header and row 1 the first section. Tapping it expands its sub-sections in
        // place, so after a new layout rows 2 and 3 are World and National.
        rows[1].performClick()
        rows = layOut(view)
        assertEquals(listOf("World", "National"), texts(rows, R.id.sub_section_title))
        rows[3].performClick()
        // A sub-section click reports the parent section id together with the sub-section.
        assertEquals(listOf("news" to "national"), picked.map { it.first to it.second.id })
    }

    @Test
    fun smallArticleListItemGetsItsOwnRow() {
        val view = articleView { }
        val item = CosmosArticleWidget(type = "article_list_small_item", data = CosmosArticleWidgetData(
            article = CosmosArticleStub(slug = "a", title = "Small item")))
        cosmos.updateArticleView(view, CosmosArticle(slug = "list", widgetsPayload = listOf(item)), true, false, null)
        // Row 1 is the item, and its view type maps to the small list item rather than to any
        // other widget.
        assertEquals("article_list_small_item", ArticleAdapter.WIDGETS[view.adapter!!.getItemViewType(1)])
    }

    @Test
    fun fontSettingsComeBackWhenTheScreenIsRebuilt() {
        // recreate destroys and rebuilds the activity, and the fragment comes back from saved
        // state. Its seek bar must still show LARGE, position 2.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FontSettingsFragment.newInstance(theme, CosmosUiConfig.FontSizes.LARGE), "font").commitNow()
        controller.recreate()
        val font = controller.get().supportFragmentManager.findFragmentByTag("font")!!
        assertEquals(2, font.requireView().findViewById<SeekBar>(R.id.font_seekbar).progress)
    }

    @Test
    fun videoPlayerCuesFromThePlayedSecondAndIsReleasedWithItsView() {
        val player = YouTubePlayerFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, player).commitNow()
        // The player starts its page once the device reports a connection.
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        // Idling delivers the broadcast to the player on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // Searches the player's view tree depth first and returns the first WebView it finds.
        fun webIn(v: View): WebView? =
            v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webIn(g.getChildAt(it)) } }
        val web = shadowOf(webIn(player.requireView())!!)
        // The bridge calls act as the page reporting that it is ready, a 200 s duration, the 20th
        // second and half the video loaded.
        val bridge = web.getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendReady()
        bridge.sendVideoDuration("200")
        bridge.sendVideoCurrentTime("20")
        bridge.sendVideoLoadedFraction("0.5")
        shadowOf(Looper.getMainLooper()).idle()
        // A new id given after playback reached 20 s is cued from 20.0 rather than from the start.
        player.updateVideo("abcdefghijk")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:cueVideo('abcdefghijk', 20.0)", web.lastLoadedUrl)

        // Its view goes while the fragment stays: the player goes with the view.
        activity.supportFragmentManager.beginTransaction().detach(player).commitNow()
        // Detaching destroys the fragment's view, and the player's WebView must be destroyed with
        // it.
        assertTrue(web.wasDestroyCalled())
    }

    @Test
    fun htmlWidgetsLoadTheirWholeHtml() {
        // The html holds both % and #, so any URL-style handling would change it or cut it short.
        val html = "<p>Turnout rose 5% to 68%, <a href=\"/tags#elections\">#elections</a></p>"
        val view = articleView { }
        val widgets = listOf("html", "issuu").map { CosmosArticleWidget(type = it, data = CosmosArticleWidgetData(meta = CosmosWidgetDataMeta(html = html))) }
        cosmos.updateArticleView(view, CosmosArticle(slug = "poll", widgetsPayload = widgets), true, false, null)
        val rows = layOut(view)
        // Without a base url the html goes to loadData, which reads a plain string as a URL (# ends it).
        for (row in rows.subList(1, 3)) {
            val loaded = shadowOf(row.findViewById<WebView>(R.id.web_widget)).lastLoadData
            assertEquals("base64", loaded.encoding)
            assertTrue(String(Base64.decode(loaded.data, Base64.DEFAULT)).endsWith(html))
        }
    }

    @Test
    fun mapOpensTheAddressAsWritten() {
        // The # and & in the address must reach the map intent as written.
        val address = "Flat #4, 12 Long Street & Loop Street, Cape Town"
        val view = articleView { }
        val map = CosmosArticleWidget(type = "google_map", data = CosmosArticleWidgetData(address = address))
        cosmos.updateArticleView(view, CosmosArticle(slug = "venue", widgetsPayload = listOf(map)), true, false, null)
        layOut(view)[1].findViewById<View>(R.id.map_click).performClick()
        // The map URI's scheme-specific part is 0,0?q= followed by the address exactly.
        assertEquals("0,0?q=$address", shadowOf(activity).nextStartedActivity.data!!.schemeSpecificPart)
    }

    @Test
    fun reboundHeaderAndCardShowTheirNewArticle() {
        fun header(showUpdated: Boolean) = ArticleHeaderHolder.newInstance(
            FrameLayout(activity), ArticleType.LiveArticle, theme, null, false, null, null, true, null, "d MMMM yyyy", null, showUpdated
        )
        // Times in milliseconds; updated is 72,000,000 ms, or 20 h, after published.
        val updated = CosmosArticle(slug = "b", published = 1765782000000, updated = 1765854000000)
        val shown = header(true)
        // Rebinding the same holder must replace the first article. The updated line appears for
        // the one that has an updated time.
        shown.update(CosmosArticle(slug = "a", published = 1765782000000), null)
        shown.update(updated, null)
        val line = shown.itemView.findViewById<TextView>(R.id.header_updated)
        assertEquals(View.VISIBLE, line.visibility)
        assertTrue(line.text.startsWith("Updated "))
        // With showUpdated false, the line stays hidden even when there is an updated time.
        val hidden = header(false).apply { update(updated, null) }
        assertEquals(View.GONE, hidden.itemView.findViewById<View>(R.id.header_updated).visibility)

        val card = ArticleStubWidgetHolder.newInstance(FrameLayout(activity), theme = theme, showUpdatedTime = false)
        fun bind(contentType: String) =
            card.update(ProcessedWidget("related_article_widget", null, null, CosmosArticleStub(slug = contentType, content_type = contentType)))
        // A premium stub shows the content-type icon, and rebinding a free one hides it again.
        bind("premium")
        assertEquals(View.VISIBLE, card.itemView.findViewById<View>(R.id.content_type_icon).visibility)
        bind("free")
        assertEquals(View.GONE, card.itemView.findViewById<View>(R.id.content_type_icon).visibility)
    }

    @Test
    fun youtubeResumesAtThePlaybackTime() {
        // The holder ties its player to the activity's lifecycle.
        val holder = ArticleYoutubeHolder.newInstance(FrameLayout(activity), activity.lifecycle, theme)
        val widget = ProcessedWidget("youtube", null, CosmosArticleWidgetData(url = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"), null)
        holder.update(widget)
        fun find(v: View): WebViewYouTubePlayer? = v as? WebViewYouTubePlayer
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val player = find(holder.itemView)!!
        // The player page reports through its bridge: playing at 30 s of 200 s, loaded up to 100 s.
        YouTubePlayerBridge(player).apply {
            sendReady()
            sendVideoDuration("200")
            sendStateChange("PLAYING")
            sendVideoCurrentTime("30")
            sendVideoLoadedFraction("0.5")
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Rebinding the same widget must load it from the reported 30 s, not restart at 0.
        holder.update(widget)
        shadowOf(Looper.getMainLooper()).idle()
        // The id passed to loadVideo is the v parameter of the watch URL.
        assertEquals("javascript:loadVideo('dQw4w9WgXcQ', 30.0)", shadowOf(player).lastLoadedUrl)
    }
}
