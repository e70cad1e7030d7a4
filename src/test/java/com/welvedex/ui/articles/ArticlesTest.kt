/*
 * Opens article screens under Robolectric: from MainActivity, from links and push extras, and from
 * hand-built intents, against a backend started before each test. Expected titles are read from
 * the backend's data file and keyed by article key, and shows() waits until a title appears in the
 * screen's text. The local waitFor moves the main looper's clock by 50 ms on each poll, so
 * animations and delayed posts progress while Launch.waitFor repeats the check. open() lets the
 * package manager choose the activity that handles an intent, so links go through the app's own
 * intent filters. Article rows are read by forcing the RecyclerView to lay out every row, so views
 * far down an article can be found and clicked.
 */
package com.welvedex.ui.articles

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welvedex.ui.App
import com.welvedex.ui.Launch
import com.welvedex.ui.R
import com.welvedex.ui.depInject
import com.welvedex.ui.business.UserService
import com.welvedex.ui.business.CosmosAdService
import com.welvedex.ui.ui.fragment.ArticleFragment
import com.galravan.sdk.core.client.createArticleSummaryListSerializer
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.ui.adapter.ArticleAdapter
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.utils.ArticleUtils
import java.net.URL
import com.welvedex.ui.ui.activity.ArticleActivity
import com.welvedex.ui.ui.activity.ArticlePagerActivity
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.LoginActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.fragment.ArticleListFragment
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosAccessToken
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.ui.adapter.SummaryListAdapter
import com.galravan.sdk.ui.fragment.CommentsFragment
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.direct
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubBackend
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Reading articles, from the app's start: the pager, links, pushes, the article menu and the article's own links. */
@RunWith(RobolectricTestRunner::class)
class ArticlesTest {

    private lateinit var backend: StubBackend
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Maps each "key" in the data file's "articles" array to its "title_text". For example, 1005
     * maps to the title that shows(activity, 1005) looks for. The file is read once per test
     * instance.
     */
    private val titles = JSONObject(File(StubBackend.DEFAULT_DATA).readText()).getJSONArray("articles")
        .let { a -> (0 until a.length()).associate { a.getJSONObject(it).getLong("key") to a.getJSONObject(it).getString("title_text") } }

    @Before
    fun start() { backend = Launch.backend() }

    @After
    fun stop() = backend.stop()

    /** Runs the main looper with its clock moving (animations, delayed posts) until [done] holds. */
    private fun waitFor(done: () -> Boolean) = Launch.waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    private fun open(intent: Intent): Activity {
        // resolveActivity returns null when no activity handles the intent, and the !! then fails
        // the test. The class it finds is built from that same intent.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
    }

    private fun shows(activity: Activity, key: Long) = waitFor { titles[key] in Launch.screenText(activity) }

    /**
     * Each slug becomes a VIEW intent for an article address under /bd/news/, such as
     * "no-such-article" for the fallback case.
     */
    private fun link(slug: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/bd/news/$slug/"))

    /**
     * performIdentifierAction runs the item's action as a tap would and returns whether the item
     * was handled.
     */
    private fun menuItem(activity: Activity, id: Int): Boolean =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    /** The rows of the article view, all laid out as on a very tall screen. */
    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.article_component_list)
        // A RecyclerView only creates children for rows that fit its height. An exact height of
        // 20000 px makes rows deep in the article exist as children too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun clickInArticle(activity: Activity, id: Int): Boolean =
        waitFor { rows(activity).firstNotNullOfOrNull { it.findViewById<View>(id) }?.performClick() ?: false }

    @Test
    fun listTapOpensPagerSwipeShowsNextAndBackScrollsListToIt() {
        val mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainCtl.get()
        val listVu = main.supportFragmentManager.fragments.filterIsInstance<ArticleListFragment>().single().mvpDispatcher.vu!!
        // The list mixes advert entries in with the articles. Only entries without adConfig count,
        // so listed()[1] is the second article, not the second row.
        fun listed() = listVu.articles.filter { it.adConfig == null }
        assertTrue(waitFor { listed().size > 3 })
        val list = listVu.articleListView
        val adapter = list.adapter as SummaryListAdapter
        // Adapter positions include the adverts, so the tapped row is found by the article's key
        // rather than by its index in listed().
        val tapped = adapter.getSummaryPositionFromKey(listed()[1].key)
        list.scrollToPosition(tapped)
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(tapped) != null })
        list.findViewHolderForAdapterPosition(tapped)!!.itemView.findViewById<View>(R.id.summary_click).performClick()

        // Main starts the pager for a result. The shadow keeps that request so the test can
        // deliver the result by hand later.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ArticlePagerActivity::class.java.name, request.intent.component!!.className)
        mainCtl.pause()
        val pager = Robolectric.buildActivity(ArticlePagerActivity::class.java, request.intent).setup().get()
        assertTrue(shows(pager, listed()[1].key))

        val viewPager = pager.findViewById<ViewPager>(R.id.viewpager_articles)
        viewPager.beginFakeDrag()
        // Drags left by 70% of the pager's width, enough to settle on the next page, which holds
        // the article after the tapped one.
        viewPager.fakeDragBy(-viewPager.width * 0.7f)
        viewPager.endFakeDrag()
        val next = listed()[2].key
        assertTrue(shows(pager, next))
        assertEquals(next, pager.currentArticleSummary?.key)

        pager.onBackPressed()
        assertTrue(pager.isFinishing)
        // The pager's result is handed to main before main resumes. Main should then scroll its
        // list so the last article shown is the first visible row.
        shadowOf(main).receiveResult(request.intent, shadowOf(pager).resultCode, shadowOf(pager).resultIntent)
        mainCtl.resume()
        val row = adapter.getSummaryPositionFromKey(next)
        assertTrue(waitFor { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == row })
    }

    @Test
    fun pagerShowsAnInterstitialPageAsTheAdvertArticle() {
        // Reads page 1 straight from the backend and builds the page list the pager receives, with
        // the list adverts removed and interstitial adverts placed.
        val listed = createArticleSummaryListSerializer().fromJson(URL("${backend.baseUrl}/apiv1/articles?page=1&publication=bd").readText())
        val pages = ArticleUtils.removeListAdsAndPlaceInterstitialAds(listed, App.kodein.direct.instance<CosmosAdService>().interstitialAdList, 0)
        // The first entry with adConfig is the advert page. If there is none, ad is -1 and
        // pages[ad] throws.
        val ad = pages.indexOfFirst { it.adConfig != null }
        val intent = Intent(app, ArticlePagerActivity::class.java).putParcelableArrayListExtra("article_list_key", ArrayList(pages))
            .putExtra("list_info_key", CosmosArticleListInfo(ad + 1, pages.size))
        val pager = Robolectric.buildActivity(ArticlePagerActivity::class.java, intent).setup().get()
        assertTrue(waitFor {
            // Finds the page's fragment by the summary passed as its "summary_key" argument. The
            // check holds once that page's adapter reports itself as an advert article.
            val page = pager.supportFragmentManager.fragments.filterIsInstance<ArticleFragment>().firstOrNull { it.arguments?.getParcelable<CosmosArticleSummary>("summary_key") == pages[ad] }
            (page?.view?.findViewById<RecyclerView>(R.id.article_component_list)?.adapter as ArticleAdapter?)?.isAdvertArticle == true
        })
    }

    @Test
    fun articleLinkAndAppLinkOpenTheirArticle() {
        // open() resolves and builds the link intent. Which key the slug leads to comes from the
        // backend's data.
        val linked = open(link("world-markets-rally-on-rate-hopes"))
        assertTrue(shows(linked, 1002))
        // The header: the date and the time once; the "Updated" line the date alone.
        fun date(ms: Long, pattern: String) = SimpleDateFormat(pattern, Locale.ENGLISH).format(Date(ms))
        // Both times are formatted with English month names in the default time zone of the test's
        // JVM, and the screen must contain both strings.
        assertTrue(Launch.screenText(linked).containsAll(listOf(date(1765782000000, "d MMMM yyyy HH:mm"), "Updated " + date(1765854000000, "d MMMM yyyy"))))
        assertTrue(rows(linked).any { it.findViewById<View>(R.id.youtube_widget) != null })

        // The app link data goes in "al_applink_data" under "target_url". MainActivity must start
        // an article screen from it, and open() then builds that screen from the recorded intent.
        val appLink = Intent(app, MainActivity::class.java)
            .putExtra("al_applink_data", Bundle().apply { putString("target_url", "https://www.example.com/bd/news/rand-firms-as-exports-rise") })
        val main = Robolectric.buildActivity(MainActivity::class.java, appLink).setup().get()
        assertTrue(shows(open(shadowOf(main).nextStartedActivity), 1001))
    }

    @Test
    fun pushExtrasOpenTheirArticle() {
        // Here the article key arrives as a String extra; the push below passes "id_key" as a
        // Long.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("article_key", "1005")).setup().get()
        assertTrue(shows(open(shadowOf(main).nextStartedActivity), 1005))

        val push = Intent(app, ArticleActivity::class.java).putExtra("display_key", 2).putExtra("id_key", 1001L).putExtra("is_notification", true)
        assertTrue(shows(open(push), 1001))
    }

    @Test
    fun unknownSlugFallsBackToTheArticleList() {
        val linked = open(link("no-such-article"))
        // No article has this slug, so the screen the link opens must contain article 1001's
        // title.
        assertTrue(shows(linked, 1001))
    }

    @Test
    fun hiddenStaticArticleHasNoArticleMenu() {
        // gotoHiddenArticle is given a bare Activity that is never set up; only the Intent it
        // returns is used.
        val terms = CoreFragmentContainerActivity.gotoHiddenArticle(Robolectric.buildActivity(Activity::class.java).get())
            .putExtra("slug_key", "about-us").putExtra("type_key", ArticleType.StaticArticle.code)
        val shown = open(terms)
        assertTrue(shows(shown, 1007))
        // A static article opened with this intent gets an empty toolbar menu, with neither
        // bookmark nor comments.
        assertEquals(0, shown.findViewById<Toolbar>(R.id.toolbar).menu.size())
    }

    @Test
    fun bookmarkToggleAddsAndRemovesTheArticle() {
        val activity = open(link("why-the-budget-needs-reform")) as CoreFragmentContainerActivity
        assertTrue(shows(activity, 1005))
        // Saved articles are read directly from the core's persist service rather than from the
        // screen.
        val saved = App.kodein.direct.instance<Cosmos>().getCore().articlePersistService
        fun savedKeys() = saved.list().map { it.key }
        // The bookmark is pressed only after the activity has a current summary.
        assertTrue(waitFor { activity.currentArticleSummary != null })

        assertTrue(menuItem(activity, R.id.menu_article_bookmark))
        assertTrue(waitFor { savedKeys() == listOf(1005L) })
        assertTrue(waitFor { activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_article_bookmark).isChecked })

        // A second press on the same item removes the article again, leaving the saved list empty.
        assertTrue(menuItem(activity, R.id.menu_article_bookmark))
        assertTrue(waitFor { savedKeys().isEmpty() })
    }

    @Test
    fun commentsItemShowsTheCountAndOpensTheCommentsScreen() {
        // The strings point the Disqus calls at port 8080; here they go to this test's backend.
        val base = depInject(app)
        // Copies every binding of the app's graph and overrides only CosmosCoreConfig, whose
        // disqusApiUrl now points at this test's backend under /disqus.
        App.kodein = Kodein {
            extend(base, allowOverride = true, copy = Copy.All)
            bind<CosmosCoreConfig>(overrides = true) with singleton {
                base.direct.instance<CosmosCoreConfig>().copy(disqusApiUrl = "${backend.baseUrl}/disqus")
            }
        }
        // Set only on success. On failure the wait below runs until Launch.waitFor gives up, and
        // the test fails.
        var signedIn = false
        App.kodein.direct.instance<UserService>().login("reader@example.com", "reader-pass", object : AsyncResponse<CosmosAccessToken> {
            override fun onSuccess(result: CosmosAccessToken) { signedIn = true }
            override fun onFail(error: CosmosError) {}
        })
        assertTrue(waitFor { signedIn })
        val activity = open(link("rand-firms-as-exports-rise"))
        assertTrue(shows(activity, 1001))
        fun badge() = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_article_comments)
            .actionView!!.findViewById<TextView>(R.id.textview_comments_count).text.toString()
        // The count comes from the backend's /disqus answer and shows in the comments item's
        // action view.
        assertTrue(waitFor { badge() == "7" })
        // After the bookmark is toggled, the comments badge must still read 7.
        assertTrue(menuItem(activity, R.id.menu_article_bookmark))
        assertTrue(waitFor { activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_article_bookmark).isChecked })
        assertEquals("7", badge())
        assertTrue(menuItem(activity, R.id.menu_article_comments))

        // Tapping the comments item starts a screen, and that screen's fragments must come to
        // include a CommentsFragment.
        val comments = open(shadowOf(activity).nextStartedActivity) as CoreFragmentContainerActivity
        assertTrue(waitFor { comments.supportFragmentManager.fragments.any { it is CommentsFragment } })
    }

    @Test
    fun relatedArticleOpensAndRoadblockAsksToSignIn() {
        val activity = open(link("why-the-budget-needs-reform"))
        assertTrue(shows(activity, 1005))
        // The first row that holds summary_click is a related article; clicking it starts a screen
        // for article 1001.
        assertTrue(clickInArticle(activity, R.id.summary_click))
        assertTrue(shows(open(shadowOf(activity).nextStartedActivity), 1001))

        // Kept as a controller so the screen can be paused and resumed around the sign-in.
        val blockedCtl = Robolectric.buildActivity(CoreFragmentContainerActivity::class.java, link("power-utility-unveils-grid-plan")).setup()
        val blocked = blockedCtl.get()
        assertTrue(shows(blocked, 1004))
        // Article 1004 shows a roadblock row with a sign-in button in place of its full body.
        assertTrue(clickInArticle(blocked, R.id.rb_login))
        val signIn = shadowOf(blocked).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, signIn.component!!.className)
        // The roadblock's sign-in starts LoginActivity and leaves the article open.
        assertFalse(blocked.isFinishing)

        // Signed in from the roadblock, the reader returns to the article's full body.
        blockedCtl.pause()
        val login = Robolectric.buildActivity(LoginActivity::class.java, signIn).setup().get()
        login.findViewById<TextInputLayout>(R.id.auth_email_layout).editText!!.setText("reader@example.com")
        login.findViewById<TextInputLayout>(R.id.auth_password_layout).editText!!.setText("reader-pass")
        login.findViewById<View>(R.id.auth_submit).performClick()
        assertTrue(waitFor { login.isFinishing })
        blockedCtl.resume()
        // After the sign-in and the resume, the roadblock row is gone and the full body is shown,
        // including its YouTube widget.
        assertTrue(waitFor { rows(blocked).none { it.findViewById<View>(R.id.rb_login) != null } && rows(blocked).any { it.findViewById<View>(R.id.youtube_widget) != null } })
    }
}
