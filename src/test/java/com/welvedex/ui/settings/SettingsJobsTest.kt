/*
 * Runs the settings-area jobs end to end against a stub backend under Robolectric: the sections
 * tab, toolbar search, the #devmode query with dev settings, the settings tab, bookmarks and font
 * size. Each test starts the backend first and opens MainActivity through open(), which keeps the
 * controller for teardown and the activity for settle(). The UI is driven by finding visible text
 * and climbing to a clickable ancestor. Started intents are read from the shadow application and,
 * where the target screen's content matters, opened as activities of their own. Since settle()
 * advances the main looper and redraws every opened window, assertions poll through Launch.waitFor
 * with settle() inside.
 */
package com.welvedex.ui.settings

import android.app.Activity
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Xml
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.EditTextPreference
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.login
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosAccessToken
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.fragment.FontSettingsFragment
import com.galravan.sdk.ui.fragment.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welvedex.ui.App
import com.welvedex.ui.Launch
import com.welvedex.ui.R
import com.welvedex.ui.business.FirebasePushNotificationService
import com.welvedex.ui.depInject
import com.welvedex.ui.ui.activity.ArticlePagerActivity
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.LoginActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.activity.ResultsActivity
import com.welvedex.ui.ui.fragment.ArticleFragment
import com.welvedex.ui.ui.fragment.ArticleListFragment
import com.welvedex.ui.ui.fragment.BookmarksFragment
import com.welvedex.ui.ui.fragment.CoreFragmentContainerFragment
import com.welvedex.ui.ui.fragment.DevSettingsFragment
import com.welvedex.ui.ui.vu.HomeVu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.xmlpull.v1.XmlPullParser
import server.StubBackend
import java.time.Duration

/** Issue 8 from the start: sections, search, dev mode and dev settings, settings, bookmarks, font size. */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own (by instrumenting this package), so that screens other test classes leave open
// do not take the app-wide events these jobs send.
@Config(shadows = [SettingsJobsTest.DeviceSearchManager::class], qualifiers = "w360dp-h1600dp",
    instrumentedPackages = ["com.welvedex.ui.settings"])
class SettingsJobsTest {

    /** Resolves the searchable activity from the manifest as the device does; Robolectric's answers none. */
    @Implements(SearchManager::class)
    class DeviceSearchManager {
        @Implementation
        protected fun getSearchableInfo(name: ComponentName): SearchableInfo? {
            val app = RuntimeEnvironment.getApplication()
            val pm = app.packageManager
            val target = pm.getActivityInfo(name, PackageManager.GET_META_DATA).metaData
                ?.getString("android.app.default_searchable")
                ?.let { ComponentName(app.packageName, if (it.startsWith(".")) app.packageName + it else it) } ?: name
            val xmlRes = pm.getActivityInfo(target, PackageManager.GET_META_DATA).metaData
                ?.getInt("android.app.searchable") ?: return null
            val parser = app.resources.getXml(xmlRes)
            // Advances to the first start tag, the searchable element, so the AttributeSet built
            // from the parser exposes that element's attributes.
            while (parser.next() != XmlPullParser.START_TAG) Unit
            // SearchableInfo's (Context, AttributeSet, ComponentName) constructor is not public,
            // so it is reached by reflection and made accessible.
            return SearchableInfo::class.java.getDeclaredConstructor(Context::class.java,
                android.util.AttributeSet::class.java, ComponentName::class.java)
                .apply { isAccessible = true }.newInstance(app, Xml.asAttributeSet(parser), target)
        }
    }

    /**
     * Every test assigns this before anything else, because stop() reads it unconditionally.
     */
    private lateinit var backend: StubBackend
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Controllers in creation order; teardown walks them backwards so screens opened later are
     * paused, stopped and destroyed before the ones beneath them.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @After
    fun stop() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        backend.stop()
    }

    private fun main(): MainActivity = open(MainActivity::class.java, Intent(app, MainActivity::class.java))

    /**
     * Builds the activity, records its controller, sets it up (create, start, resume) and records
     * the activity too. Both lists only grow within a test.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent): A =
        Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().get().also { opened.add(it) }

    /**
     * Activities whose windows settle() redraws on each round.
     */
    private val opened = mutableListOf<Activity>()

    /** Lets timed work and pager scrolls (which advance as frames are drawn) finish. */
    private fun settle() = repeat(10) {
        // Ten rounds of 200 ms give about two seconds of simulated time per call. Drawing each
        // opened window into a 1x1 bitmap runs a draw pass without needing a real screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        opened.forEach { it.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))) }
    }

    /**
     * Pops the next started-activity intent from the shadow queue, or null when none is left; each
     * call consumes one.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    private fun assertShown(activity: Activity, vararg texts: String) {
        // Polls with settle() until every text is on screen; the failure message lists what the
        // screen did show.
        val ok = Launch.waitFor { settle(); Launch.screenText(activity).containsAll(texts.toList()) }
        assertTrue("${texts.toList()} on ${Launch.screenText(activity)}", ok)
    }

    private fun textView(activity: Activity, text: String): View {
        // Depth-first search over shown views only: a hidden view and its whole subtree are
        // skipped, and the first TextView whose entire text equals the string wins.
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == text -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView) ?: throw AssertionError("'$text' not on ${Launch.screenText(activity)}")
    }

    /** Taps the text as a user would: the nearest view that takes clicks. */
    private fun tap(activity: Activity, text: String) {
        // Climbs from the matching TextView through its parents to the first view with a click
        // listener; first() throws NoSuchElementException if none has one.
        generateSequence(textView(activity, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        settle()
    }

    /** Taps the list row that holds the text (for a section: expands it). */
    private fun tapRow(activity: Activity, text: String) {
        // Stops at the direct child of a RecyclerView, which is the row itself, and clicks it.
        generateSequence(textView(activity, text)) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        settle()
    }

    /**
     * Flattens the fragment tree: the given fragments followed by all their descendants through
     * each child fragment manager, recursively.
     */
    private fun all(list: List<Fragment>): List<Fragment> = list + list.flatMap { all(it.childFragmentManager.fragments) }

    private inline fun <reified F : Fragment> fragment(activity: FragmentActivity): F? =
        all(activity.supportFragmentManager.fragments).filterIsInstance<F>().firstOrNull()

    /**
     * Keys of the non-ad articles in the first ArticleListFragment found. The result is null while
     * that fragment or its vu is absent, so waits compare against null until the list loads.
     */
    private fun listed(activity: FragmentActivity): List<Long>? =
        fragment<ArticleListFragment>(activity)?.mvpDispatcher?.vu?.articles?.filter { it.adConfig == null }?.map { it.key }

    /** The title of the header above the settings, while it shows. */
    private fun header(main: MainActivity) =
        main.findViewById<TextView>(R.id.container_header_title).takeIf { it.isShown }?.text?.toString()

    private fun tab(main: MainActivity, id: Int) {
        // Setting selectedItemId runs the navigation's item selection as a tap on that tab would.
        main.findViewById<BottomNavigationView>(R.id.home_nav).selectedItemId = id
        settle()
    }

    @Test
    fun sectionsTabListsTheBackendSectionsAndATapOpensThem() {
        backend = Launch.backend()
        val main = main()
        tab(main, R.id.nav_sections)
        assertShown(main, "News", "Companies", "Opinion", "Special reports", "About us", "Markets data")

        tap(main, "News")
        // Tapping a section starts ResultsActivity with the section as a parcelable; that intent
        // is then opened separately to check the articles it loads.
        val news = started()!!
        assertEquals(ResultsActivity::class.java.name, news.component?.className)
        assertEquals("news", news.getParcelableExtra<CosmosSection>("section_key")?.id)
        val results = open(ResultsActivity::class.java, news)
        assertTrue("${listed(results)}", Launch.waitFor { listed(results) == listOf(1001L, 1002L) })
        // A section whose link has no path segment lists its articles by its id.
        val bare = open(ResultsActivity::class.java, Intent(news).putExtra("section_key", CosmosSection(id = "news", name = "News", link = "/", cosmosPublicationId = "bd")))
        assertTrue("${listed(bare)}", Launch.waitFor { listed(bare) == listOf(1001L, 1002L) })

        // Companies has sub-sections: tapRow expands it, and tapping Mining starts results for the
        // sub-section together with its parent's id.
        tapRow(main, "Companies")
        tap(main, "Mining")
        val mining = started()!!
        assertEquals("mining", mining.getParcelableExtra<CosmosSection>("sub_section_key")?.id)
        assertEquals("companies", mining.getStringExtra("sub_section_parent_key"))
        val sub = open(ResultsActivity::class.java, mining)
        assertTrue("${listed(sub)}", Launch.waitFor { listed(sub) == listOf(1003L) })

        // About us opens as a static article by slug in CoreFragmentContainerActivity, while
        // Markets data hands its link to an ACTION_VIEW intent.
        tap(main, "About us")
        val about = started()!!
        assertEquals(CoreFragmentContainerActivity::class.java.name, about.component?.className)
        assertEquals("about-us", about.getStringExtra("slug_key"))
        assertEquals(ArticleType.StaticArticle.code, about.getIntExtra("type_key", -1))

        tap(main, "Markets data")
        val link = started()!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://markets.example.com/", link.dataString)
    }

    @Test
    fun toolbarSearchListsMatchingArticlesAndNoMatchShowsTheEmptyState() {
        backend = Launch.backend()
        val main = main()
        // The search view appears only once the options menu is built, so it is polled for first.
        assertTrue(Launch.waitFor { main.searchView != null })
        // Submitting (second argument true) fires ACTION_SEARCH at ResultsActivity, which the view
        // can resolve through the DeviceSearchManager shadow.
        main.searchView!!.setQuery("platinum", true)
        val search = started()!!
        assertEquals(Intent.ACTION_SEARCH, search.action)
        assertEquals(ResultsActivity::class.java.name, search.component?.className)
        val results = open(ResultsActivity::class.java, search)
        assertTrue("${listed(results)}", Launch.waitFor { listed(results) == listOf(1003L) })

        // Reuses the search intent with a query that matches nothing, expecting the empty state
        // and an empty rather than null list.
        val none = open(ResultsActivity::class.java, Intent(search).putExtra(SearchManager.QUERY, "no-such-words"))
        assertShown(none, app.getString(R.string.no_results_title), app.getString(R.string.no_results_msg))
        assertEquals(emptyList<Long>(), listed(none))
    }

    @Test
    fun secretQueryTogglesTheDevMenuKeptOnTheDeviceAndDevSettingsShowAndChangeTheBaseUrl() {
        backend = Launch.backend()
        val main = main()
        assertTrue(Launch.waitFor { main.searchView != null })
        val toolbar = (main.mvpDispatcher.vu as HomeVu).toolbar!!
        // The settings item is absent until dev mode is switched on.
        assertNull(toolbar.menu.findItem(R.id.nav_settings))
        // The secret query is consumed: no search activity starts, and the toolbar gains the
        // settings and publication-switch items.
        main.searchView!!.setQuery("#devmode", true)
        settle()
        assertNull("no search for the secret query", started())
        assertNotNull(toolbar.menu.findItem(R.id.nav_settings))
        assertNotNull(toolbar.menu.findItem(R.id.switch_pub))

        // Kept on the device: the next start has the dev menu, whose dev settings item opens dev settings.
        val again = main()
        settle()
        val devItem = (again.mvpDispatcher.vu as HomeVu).toolbar!!.menu.findItem(R.id.nav_settings)
        again.onOptionsItemSelected(devItem)
        val devIntent = started()!!

        // Signs in through the Cosmos instance from App.kodein and sets a push token, so dev
        // settings have an access token and an FCM token to show. A failed login throws.
        val cosmos: Cosmos = App.kodein.direct.instance()
        var token: CosmosAccessToken? = null
        cosmos.login("reader@example.com", "reader-pass", object : AsyncResponse<CosmosAccessToken> {
            override fun onSuccess(result: CosmosAccessToken?) { token = result }
            override fun onFail(error: CosmosError) = throw AssertionError(error.toString())
        })
        assertTrue(Launch.waitFor { token != null })
        App.kodein.direct.instance<FirebasePushNotificationService>().token = "fcm-token-1"

        val dev = open(CoreFragmentContainerActivity::class.java, devIntent)
        // Dev settings must show the SDK version, the stub's base URL, the access token and the
        // push token together.
        assertShown(dev, Cosmos.getVersion(), backend.baseUrl, token!!.access_token, "fcm-token-1")

        val baseUrl = fragment<DevSettingsFragment>(dev)!!.findPreference<EditTextPreference>(app.getString(R.string.base_url_key))!!
        // Assigning the preference text is expected to reach the CosmosCoreConfig resolved through
        // depInject at once.
        baseUrl.text = "http://127.0.0.1:1"
        assertEquals("http://127.0.0.1:1", depInject(app).direct.instance<CosmosCoreConfig>().baseUrl)

        // Entering the secret query again switches dev mode off, removing the settings item.
        again.searchView!!.setQuery("#devmode", true)
        settle()
        assertNull((again.mvpDispatcher.vu as HomeVu).toolbar!!.menu.findItem(R.id.nav_settings))
    }

    @Test
    fun settingsTabOffersItsItemsAndOpensSignInAndTheStaticPages() {
        backend = Launch.backend()
        val main = main()
        tab(main, R.id.nav_profile)
        assertShown(main, "Settings", "Sign in", "Bookmarks", "Text size", "Show notifications", "Rate the app",
            "App version", "3.0.2 (31)", "Terms and conditions", "Privacy policy", "Contact us", "About us")

        // Show notifications asks first in a dialog; its positive button leads to the system's
        // notification settings for the app.
        tap(main, "Show notifications")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started()?.action)

        tap(main, "Sign in")
        assertEquals(LoginActivity::class.java.name, started()?.component?.className)

        // Each static page must start CoreFragmentContainerActivity with its slug and
        // hide_article_key set, and opening that intent must produce an ArticleFragment.
        for ((title, slug) in listOf("Terms and conditions" to "terms", "Privacy policy" to "privacy-policy",
                "Contact us" to "2020-09-28-contact-business-day", "About us" to "2020-09-28-about-business-day")) {
            tap(main, title)
            val page = started()!!
            assertEquals(slug, page.getStringExtra("slug_key"))
            assertTrue(page.getBooleanExtra("hide_article_key", false))
            val screen = open(CoreFragmentContainerActivity::class.java, page)
            assertTrue(slug, Launch.waitFor { fragment<ArticleFragment>(screen) != null })
        }
    }

    @Test
    fun bookmarksListTheSavedArticlesOpenThemInThePagerAndReturn() {
        backend = Launch.backend()
        val main = main()
        val top = fragment<ArticleListFragment>(main)!!.mvpDispatcher.vu!!
        // Waits for more than three non-ad articles on the home list, then bookmarks the first two
        // that have no video.
        assertTrue(Launch.waitFor { top.articles.count { it.adConfig == null } > 3 })
        val saved = top.articles.filter { it.adConfig == null && !it.hasVideo }.take(2)
        val persist = App.kodein.direct.instance<Cosmos>().getCore().articlePersistService
        // Adding in reverse and then expecting the bookmarks in saved's order means the list shows
        // the most recently added article first.
        saved.reversed().forEach { persist.add(it) }

        tab(main, R.id.nav_profile)
        tap(main, "Bookmarks")
        val bookmarks = fragment<BookmarksFragment>(main)!!
        fun keys() = bookmarks.mvpDispatcher.vu?.articles?.map { it.key }
        assertTrue("${keys()}", Launch.waitFor { keys() == saved.map { it.key } })

        // A summary row takes its taps on the overlay that covers it.
        generateSequence(textView(main, "Rand firms as exports rise")) { it.parent as? View }.first { it.parent is RecyclerView }
            .findViewById<View>(R.id.summary_click).performClick()
        // The row starts the pager for a result. The pager is opened and backed out of, and its
        // result code and intent are handed to MainActivity through the shadow.
        val pagerIntent = shadowOf(main).nextStartedActivityForResult
        assertEquals(ArticlePagerActivity::class.java.name, pagerIntent.intent.component?.className)
        val pager = open(ArticlePagerActivity::class.java, pagerIntent.intent)
        pager.onBackPressed()
        shadowOf(main).receiveResult(pagerIntent.intent, shadowOf(pager).resultCode, shadowOf(pager).resultIntent)
        settle()
        val again = fragment<BookmarksFragment>(main)
        // Returning rebuilds the bookmarks screen: a new fragment instance, not the one checked
        // above.
        assertTrue("bookmarks again", again != null && again !== bookmarks)

        // Up returns to settings, where back leaves the app.
        val toolbar = (main.mvpDispatcher.vu as HomeVu).toolbar!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        settle()
        assertNotNull(fragment<SettingsFragment>(main))
        assertNull(fragment<BookmarksFragment>(main))
        assertEquals("Settings", header(main))
        // Once settings are back at the top, back leaves MainActivity rather than popping another
        // screen.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun bookmarksStayOpenOverPausesAndOneBackBuildsTheSettingsOnce() {
        backend = Launch.backend()
        val main = main()
        // The controller of the main activity just opened, used to pause and resume it directly.
        val mainCtl = controllers.last()
        tab(main, R.id.nav_profile)
        tap(main, "Bookmarks")
        val bookmarks = fragment<BookmarksFragment>(main)!!
        // Two pause/resume cycles must keep the very same bookmarks fragment and leave the
        // settings header hidden.
        repeat(2) { mainCtl.pause().resume(); settle() }
        assertSame(bookmarks, fragment<BookmarksFragment>(main))
        assertNull(header(main))

        var built = 0
        // Counts SettingsFragment attachments in the container's own child manager (false: not
        // recursive). One back press must attach it exactly once.
        fragment<CoreFragmentContainerFragment>(main)!!.childFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) { if (f is SettingsFragment) built++ }
            }, false)
        main.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(1, built)
        assertEquals("Settings", header(main))
    }

    @Test
    fun fontSizeChangeIsSavedAndArticlesAreDrawnAtTheNewSize() {
        backend = Launch.backend()
        // Opens a fresh article screen for article 1001 with display_key 2 and returns the size of
        // a known body paragraph. Because each call builds a new screen, it reflects the current
        // font setting.
        fun articleTextSize(): Float {
            val article = open(CoreFragmentContainerActivity::class.java,
                Intent(app, CoreFragmentContainerActivity::class.java).putExtra("display_key", 2).putExtra("id_key", 1001L))
            val text = "Stronger mining exports lift the currency. The full story follows in the paragraphs below."
            assertTrue(Launch.waitFor { settle(); Launch.screenText(article).contains(text) })
            return (textView(article, text) as TextView).textSize
        }
        fun px(dimen: Int) = app.resources.getDimension(dimen)
        // At the default setting the body text is drawn at cosmos_label_medium.
        assertEquals(px(R.dimen.cosmos_label_medium), articleTextSize())

        val main = main()
        tab(main, R.id.nav_profile)
        tap(main, "Text size")
        val font = fragment<FontSettingsFragment>(main)!!
        // Progress 2 must be stored as pref_font_size in business_day_prefs and draw newly opened
        // articles at cosmos_label_large.
        font.requireView().findViewById<SeekBar>(R.id.font_seekbar).progress = 2
        assertEquals(2, app.getSharedPreferences("business_day_prefs", Context.MODE_PRIVATE).getInt("pref_font_size", -1))
        assertEquals(px(R.dimen.cosmos_label_large), articleTextSize())

        // Back from Text size returns to settings with its header, and a second back finishes
        // MainActivity.
        main.onBackPressedDispatcher.onBackPressed()
        settle()
        assertNotNull(fragment<SettingsFragment>(main))
        assertEquals("Settings", header(main))
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
