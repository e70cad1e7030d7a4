/*
 * Checks the start path against a stub backend, covering listing, paging, scrolling to top,
 * refreshing and stopping at the last page. It first writes a data file with enough articles of
 * one publication for three full pages and fetches each page straight from the backend to get the
 * expected keys. It then launches MainActivity, finds the single ArticleListFragment and compares
 * the article keys its view shows against those pages, driving the list by scrolls, a
 * bottom-navigation selection and calls to the refresh listener.
 */
package com.welvedex.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.fragment.ArticleListFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StubBackend
import java.io.File
import java.net.URL

/** The start job: App → MainActivity → Home with its tabs → Top stories from the backend. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Assigned at the start of the test and stopped after it.
     */
    private lateinit var backend: StubBackend

    @After
    fun stop() = backend.stop()

    /** The shipped data with its publication's articles copied under new keys, so that there are three pages. */
    private fun threePageData(): File {
        // Articles of publication "bd" in the shipped data are the templates for the copies.
        val data = JSONObject(File(StubBackend.DEFAULT_DATA).readText())
        val articles = data.getJSONArray("articles")
        val originals = (0 until articles.length()).map { articles.getJSONObject(it) }.filter { it.optString("publication") == "bd" }
        var copy = 0
        // Copies are added until there are 2 * PAGE_SIZE + 5 such articles. With PAGE_SIZE 20 and
        // 8 originals, that is 37 copies and 45 articles.
        while (originals.size + copy < 2 * StubBackend.PAGE_SIZE + 5) {
            // Copying through toString keeps the template itself unchanged when fields are put on
            // the copy.
            val a = JSONObject(originals[copy % originals.size].toString())
            copy++
            articles.put(a.put("key", 5000L + copy).put("slug", a.getString("slug") + "-$copy")
                .put("published", a.optLong("published") - copy * 60_000L))
        }
        return File.createTempFile("backend", ".json").apply { writeText(data.toString()); deleteOnExit() }
    }

    private fun pageKeys(page: Int): List<Long> {
        // Reads a page straight from the backend, giving the expected keys independently of the
        // app.
        val json = URL("${backend.baseUrl}/apiv1/articles?page=$page&page_size=20&publication=bd").readText()
        return JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("key") } }
    }

    @Test
    fun topStoriesListsFirstPageThenNextPageOnScrollScrollsToTopAndReloadsOnRefresh() {
        backend = Launch.backend(threePageData())
        val first = pageKeys(1)
        val second = pageKeys(2)
        val third = pageKeys(3)
        // Two full pages and a non-empty third confirm the data spans three pages.
        assertTrue(first.size == 20 && second.size == 20 && third.isNotEmpty())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(5, activity.findViewById<BottomNavigationView>(R.id.home_nav).menu.size())
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ArticleListFragment>().single()
        val vu = fragment.mvpDispatcher.vu!!
        // Rows with an adConfig are skipped so only article keys are compared.
        fun shown() = vu.articles.filter { it.adConfig == null }.map { it.key }

        assertTrue("first page: ${shown()}", Launch.waitFor { shown() == first })

        val list = vu.articleListView
        // A scroll far past the end reaches the last row, which should load page 2.
        list.scrollBy(0, 100_000)
        assertTrue("next page: ${shown()}", Launch.waitFor { shown() == first + second })

        val top = { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        // The list must be off its first row, or the back-to-top check below would pass trivially.
        assertTrue(top() > 0)
        activity.findViewById<BottomNavigationView>(R.id.home_nav).selectedItemId = R.id.nav_today
        assertTrue("back to top: ${top()}", Launch.waitFor { top() == 0 })

        val refresh = vu.rootView.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh)
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // reaches it to call onRefresh as a pull would, with isRefreshing set first.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The list must drop back to page 1 and the spinner must stop.
        assertTrue("refreshed: ${shown()}", Launch.waitFor { shown() == first && !refresh.isRefreshing })

        // A pull while the next page is on its way (both taken in one pass of the main looper) shows page 1.
        list.scrollBy(0, 100_000)
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue("refreshed during a load: ${shown()}", Launch.waitFor { shown() == first && !refresh.isRefreshing })

        // Past the last page (the fourth comes back empty), scrolls ask for no more pages.
        val presenter = fragment.mvpDispatcher.presenter!!
        // Scrolling up first makes the next scroll a fresh downward one, which the scroll listener
        // needs before asking for a page.
        list.scrollBy(0, -1_000)
        list.scrollBy(0, 100_000)
        assertTrue("next page again: ${shown()}", Launch.waitFor { shown() == first + second })
        list.scrollBy(0, 100_000)
        assertTrue("last page: ${shown()}", Launch.waitFor { shown() == first + second + third })
        list.scrollBy(0, 100_000)
        // The fourth request comes back empty, and lastPage is read to see that paging reached it.
        assertTrue("empty page: ${presenter.lastPage}", Launch.waitFor { presenter.lastPage == 4 })
        list.scrollBy(0, -1_000)
        list.scrollBy(0, 100_000)
        // waitFor returns false when lastPage stays 4 for the whole 2 s, so assertFalse checks
        // that no further page was requested.
        assertFalse("past the last page: ${presenter.lastPage}", Launch.waitFor(2_000) { presenter.lastPage != 4 })
    }
}
