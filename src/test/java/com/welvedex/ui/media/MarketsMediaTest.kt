/*
 * Opens Home's Markets or Media tab under Robolectric and checks what the lists load from the
 * backend and how they page, refresh and recover. home() starts the backend and the activity
 * together, and each test calls it first. @After stops whichever backend is current at the end,
 * including one restarted on the same port during a test. Pulls to refresh are run by calling the
 * SwipeRefreshLayout's listener through reflection, and network loss is played through shadow
 * ConnectivityManagers. List sizes are read from each fragment's vu: 20 after page 1, and 25 once
 * the next page is appended.
 */
package com.welvedex.ui.media

import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.welvedex.ui.Launch
import com.welvedex.ui.R
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.fragment.markets.MarketsCryptoFragment
import com.welvedex.ui.ui.fragment.media.PodcastFragment
import com.welvedex.ui.ui.fragment.media.VideoFragment
import com.welvedex.ui.ui.fragment.media.VideoPlayerFragment
import com.galravan.sdk.ui.fragment.YouTubePlayerFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import server.StubBackend
import java.net.URL

/** The Markets and Media tabs of Home, from the app's start against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class MarketsMediaTest {

    /**
     * Assigned in home() and again whenever a test restarts the backend, so it always names the
     * one to stop.
     */
    private lateinit var backend: StubBackend

    @After
    fun stop() = backend.stop()

    /**
     * The backend is started before the activity is built, so the tab's first requests can reach
     * it.
     */
    private fun home(navId: Int): MainActivity {
        backend = Launch.backend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.home_nav).selectedItemId = navId
        // The condition never holds, so the call only lets the time given by 2_000 pass while the
        // selected tab settles. Its result is ignored.
        Launch.waitFor(2_000) { false }
        return activity
    }

    private inline fun <reified F : Fragment> MainActivity.shown(): F? =
        supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull { it.isResumed }

    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    private fun pull(refresh: SwipeRefreshLayout) {
        // mListener is the layout's private listener field. Calling onRefresh on it runs the app's
        // refresh without a gesture and without setting isRefreshing.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The (start, count) of each insertion that the list's adapter reports from now on. */
    private fun RecyclerView.insertions() = mutableListOf<Pair<Int, Int>>().also { found ->
        adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only inserts made after registration are recorded, as (positionStart, itemCount).
            // For example, five rows appended after twenty are recorded as (20, 5).
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { found.add(positionStart to itemCount) }
        })
    }

    /**
     * Reads the "article_title" of each item on the given page straight from the backend, to
     * compare with the first row on screen.
     */
    private fun titles(kind: String, page: Int): List<String> =
        JSONArray(URL("${backend.baseUrl}/apiv1/$kind?page=$page").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("article_title") } }

    @Test
    fun marketsTabsLoadTheirWidgetsReloadOnPullAndShowTheEmptyStateOffline() {
        val activity = home(R.id.nav_markets)
        val tabs = activity.findViewById<TabLayout>(R.id.markets_tabs)
        // The tab labels, in order; a missing tab fails on the !!.
        assertEquals(listOf("Home", "Indicators", "Crypto"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // The widget URLs that each tab's list should load, in row order, taken from string
        // resources.
        val urls = listOf(
            listOf(R.string.markets_home_url, R.string.markets_top_5_url),
            listOf(R.string.markets_indicators_url, R.string.markets_performance_url, R.string.markets_jse_indices_url),
            listOf(R.string.markets_crypto_url)
        ).map { it.map(activity::getString) }
        val lists = listOf(R.id.markets_home_list, R.id.markets_indicator_list, R.id.markets_crypto_list)
        // Maps each row of a list to the last URL its WebView was asked to load. The result is
        // null while the list is not in the layout.
        fun loaded(list: Int) = activity.findViewById<RecyclerView>(list)?.rows()?.map { shadowOf(it.findViewById<WebView>(R.id.web_widget)).lastLoadedUrl }
        val pager = activity.findViewById<ViewPager2>(R.id.markets_pager)
        for (tab in 0..2) {
            // false turns off the smooth scroll, so no page animation runs between tabs.
            pager.setCurrentItem(tab, false)
            assertTrue("tab $tab: ${loaded(lists[tab])}", Launch.waitFor { loaded(lists[tab]) == urls[tab] })
        }

        val crypto = activity.shown<MarketsCryptoFragment>()!!.requireView()
        val web = activity.findViewById<RecyclerView>(R.id.markets_crypto_list).rows().single().findViewById<WebView>(R.id.web_widget)
        // Loading a blank page first makes lastLoadedUrl differ from the widget URL. A later match
        // therefore shows that the pull loaded the widget again.
        web.loadUrl("about:blank")
        pull(crypto.findViewById(R.id.markets_crypto_pull_to_refresh))
        assertTrue("reloaded", Launch.waitFor { loaded(lists[2]) == urls[2] })

        // With a null active network the shadow reports no connection. The next pull should then
        // show the empty state with the no-internet message instead of the list.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        pull(crypto.findViewById(R.id.markets_crypto_pull_to_refresh))
        // Lets time pass for the pull's result; the views are then checked once.
        Launch.waitFor(500) { false }
        assertEquals(View.VISIBLE, crypto.findViewById<View>(R.id.empty_state_container).visibility)
        assertEquals(View.GONE, crypto.findViewById<View>(R.id.markets_crypto_list).visibility)
        assertEquals(activity.getString(R.string.empty_state_no_internet_msg), crypto.findViewById<android.widget.TextView>(R.id.details).text.toString())
    }

    @Test
    fun mediaListsVideosAndPodcastsLoadsTheNextPageAtTheEndAndRefreshesBoth() {
        val activity = home(R.id.nav_media)
        val videos = activity.shown<VideoFragment>()!!.mvpDispatcher.vu!!
        val videoList = activity.findViewById<RecyclerView>(R.id.videos_list)
        fun shownVideo() = videoList.rows().firstOrNull()?.findViewById<android.widget.TextView>(R.id.video_title)?.text?.toString()
        // Page 1 holds 20 videos, and the first row must show page 1's first title, so the check
        // also covers the order.
        assertTrue("videos: ${videos.getVideosCount()}", Launch.waitFor { videos.getVideosCount() == 20 && shownVideo() == titles("videos", 1)[0] })
        // A pull that brings the same page 1 leaves it as it is.
        pull(activity.findViewById(R.id.video_pull_to_refresh))
        // Gives the pull time to finish before the count is checked once.
        Launch.waitFor(1_000) { false }
        assertEquals(20, videos.getVideosCount())
        // Registered after the pull, so the inserts from page 1 are not recorded.
        val videoInsertions = videoList.insertions()
        // Scrolls far past the end of the list, which makes it ask for the next page.
        videoList.scrollBy(0, 100_000)
        assertTrue("videos: ${videos.getVideosCount()}", Launch.waitFor { videos.getVideosCount() == 25 })
        // The next page arrives as one insertion of 5 rows at position 20, after page 1's rows.
        assertEquals(listOf(20 to 5), videoInsertions)
        // At the end again, past the last page: a pull still leaves page 1 alone.
        videoList.scrollBy(0, 100_000)
        pull(activity.findViewById(R.id.video_pull_to_refresh))
        // The count falls from 25 back to 20: the refresh replaces the list with page 1.
        assertTrue("refreshed: ${videos.getVideosCount()}", Launch.waitFor { videos.getVideosCount() == 20 })

        // The podcasts on Media's second tab go through the same checks.
        activity.findViewById<TabLayout>(R.id.media_tabs).getTabAt(1)!!.select()
        assertTrue(Launch.waitFor { activity.shown<PodcastFragment>() != null })
        val podcasts = activity.shown<PodcastFragment>()!!.mvpDispatcher.vu!!
        val podcastList = activity.findViewById<RecyclerView>(R.id.podcasts_list)
        fun shownPodcast() = podcastList.rows().firstOrNull()?.findViewById<android.widget.TextView>(R.id.podcast_title)?.text?.toString()
        assertTrue("podcasts: ${podcasts.getPodcastsCount()}", Launch.waitFor { podcasts.getPodcastsCount() == 20 && shownPodcast() == titles("podcasts", 1)[0] })
        val podcastRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.podcast_pull_to_refresh)
        pull(podcastRefresh)
        Launch.waitFor(1_000) { false }
        assertEquals(20, podcasts.getPodcastsCount())
        val podcastInsertions = podcastList.insertions()
        podcastList.scrollBy(0, 100_000)
        assertTrue("podcasts: ${podcasts.getPodcastsCount()}", Launch.waitFor { podcasts.getPodcastsCount() == 25 })
        assertEquals(listOf(20 to 5), podcastInsertions)
        podcastList.scrollBy(0, 100_000)
        // The listener is called directly, so the spinner is set by hand first. The wait then
        // needs the app to clear it once page 1 is back.
        podcastRefresh.isRefreshing = true
        pull(podcastRefresh)
        assertTrue("refreshed: ${podcasts.getPodcastsCount()}", Launch.waitFor { podcasts.getPodcastsCount() == 20 && !podcastRefresh.isRefreshing })
    }

    @Test
    fun pastTheLastPageAReconnectOrAReturnToTheTabLoadsPageOneAgain() {
        val activity = home(R.id.nav_media)
        val videos = activity.shown<VideoFragment>()!!.mvpDispatcher.vu!!
        val videoList = activity.findViewById<RecyclerView>(R.id.videos_list)
        assertTrue(Launch.waitFor { videos.getVideosCount() == 20 })
        videoList.scrollBy(0, 100_000)
        assertTrue(Launch.waitFor { videos.getVideosCount() == 25 })
        // The current network is kept so that online(true) can restore it.
        val network = activity.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // online() sets the active network on both the activity's and the application's manager.
        // It fires onAvailable or onLost only on the callbacks registered with the application's
        // manager, managers[1].
        val managers = listOf(activity, RuntimeEnvironment.getApplication()).map { shadowOf(it.getSystemService(ConnectivityManager::class.java)) }
        fun online(on: Boolean) {
            managers.forEach { it.setActiveNetworkInfo(if (on) network else null) }
            managers[1].networkCallbacks.forEach { if (on) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1)) }
        }
        online(false)
        // Losing the network must hide the list.
        assertTrue("offline", Launch.waitFor { !videoList.isShown })
        online(true)
        // Back online, the list shows again with only page 1, although 25 rows had been loaded
        // before.
        assertTrue("reconnected", Launch.waitFor { videoList.isShown && videos.getVideosCount() == 20 })

        val tabs = activity.findViewById<TabLayout>(R.id.media_tabs)
        tabs.getTabAt(1)!!.select()
        assertTrue(Launch.waitFor { activity.shown<PodcastFragment>() != null })
        val podcasts = activity.shown<PodcastFragment>()!!.mvpDispatcher.vu!!
        assertTrue(Launch.waitFor { podcasts.getPodcastsCount() == 20 })
        activity.findViewById<RecyclerView>(R.id.podcasts_list).scrollBy(0, 100_000)
        assertTrue(Launch.waitFor { podcasts.getPodcastsCount() == 25 })
        // Leaving the podcasts tab takes its fragment out of the resumed state, so shown() returns
        // null until the tab is selected again.
        tabs.getTabAt(0)!!.select()
        assertTrue(Launch.waitFor { activity.shown<PodcastFragment>() == null })
        tabs.getTabAt(1)!!.select()
        // Checks the application's latest popup window. Returning to the tab must end with page 1
        // loaded and no popup showing.
        val spinner = { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
        assertTrue("back", Launch.waitFor { podcasts.getPodcastsCount() == 20 && !spinner() })
    }

    @Test
    fun aPageThatFailsAtTheEndGivesWayToPageOneOnAPullOrAReload() {
        val activity = home(R.id.nav_media)
        val videos = activity.shown<VideoFragment>()!!.mvpDispatcher.vu!!
        val videoList = activity.findViewById<RecyclerView>(R.id.videos_list)
        assertTrue(Launch.waitFor { videos.getVideosCount() == 20 })
        // With the backend stopped, the next-page request at the end of the list fails, and the
        // list must be hidden.
        backend.stop()
        videoList.scrollBy(0, 100_000)
        assertTrue("failed", Launch.waitFor { !videoList.isShown })
        // Restarted on the same port, so the address the app already holds reaches the new
        // backend.
        backend = StubBackend(backend.port).start()
        pull(activity.findViewById(R.id.video_pull_to_refresh))
        assertTrue("pulled", Launch.waitFor { videoList.isShown && videos.getVideosCount() == 20 })

        activity.findViewById<TabLayout>(R.id.media_tabs).getTabAt(1)!!.select()
        assertTrue(Launch.waitFor { activity.shown<PodcastFragment>() != null })
        val podcasts = activity.shown<PodcastFragment>()!!.mvpDispatcher.vu!!
        val podcastList = activity.findViewById<RecyclerView>(R.id.podcasts_list)
        assertTrue(Launch.waitFor { podcasts.getPodcastsCount() == 20 })
        backend.stop()
        podcastList.scrollBy(0, 100_000)
        // A failed next page of podcasts shows a reload button. Clicking it after the restart must
        // load page 1 again and show the list.
        val reload = activity.shown<PodcastFragment>()!!.requireView().findViewById<View>(R.id.btn_reload)
        assertTrue("reload button", Launch.waitFor { reload.isShown })
        backend = StubBackend(backend.port).start()
        reload.performClick()
        assertTrue("reloaded", Launch.waitFor { podcasts.getPodcastsCount() == 20 && podcastList.isShown })
    }

    @Test
    fun podcastsThatFailedToLoadComeWithTheReloadButton() {
        val activity = home(R.id.nav_media)
        // Stopped before the podcasts tab is first selected, so that tab's first load fails.
        backend.stop()
        activity.findViewById<TabLayout>(R.id.media_tabs).getTabAt(1)!!.select()
        assertTrue(Launch.waitFor { activity.shown<PodcastFragment>() != null })
        val page = activity.shown<PodcastFragment>()!!.requireView()
        val reload = page.findViewById<View>(R.id.btn_reload)
        assertTrue("reload button", Launch.waitFor { reload.isShown })
        // The empty state carries the api_call_error text.
        assertEquals(activity.getString(R.string.api_call_error), page.findViewById<android.widget.TextView>(R.id.empty_state_text).text.toString())

        backend = StubBackend(backend.port).start()
        reload.performClick()
        assertTrue("reloaded", Launch.waitFor { activity.shown<PodcastFragment>()!!.mvpDispatcher.vu!!.getPodcastsCount() == 20 && !reload.isShown })
    }

    @Test
    fun aVideoOpensThePlayerOverHomeAndClosingItRestoresTheBars() {
        val activity = home(R.id.nav_media)
        val videoList = activity.findViewById<RecyclerView>(R.id.videos_list)
        assertTrue(Launch.waitFor { videoList.childCount > 0 })
        // Clicking a whole row, rather than its title, opens the player.
        videoList.getChildAt(0).performClick()
        assertTrue("player", Launch.waitFor { activity.shown<VideoPlayerFragment>() != null })

        val player = activity.shown<VideoPlayerFragment>()!!
        assertTrue(player.childFragmentManager.findFragmentById(R.id.video_player_container) is YouTubePlayerFragment)
        // The player's view must sit in home_media_container, and Home's bottom bar and toolbar
        // are hidden while the player shows.
        assertEquals(R.id.home_media_container, (player.requireView().parent as View).id)
        val bars = listOf(activity.findViewById<View>(R.id.home_nav), activity.findViewById<View>(R.id.toolbar))
        assertEquals(listOf(View.GONE, View.GONE), bars.map { it.visibility })

        player.requireView().findViewById<View>(R.id.video_close).performClick()
        assertTrue("closed", Launch.waitFor { activity.shown<VideoPlayerFragment>() == null })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), bars.map { it.visibility })
    }

    @Test
    fun aVideoTitleAndAPodcastOpenTheirArticles() {
        val activity = home(R.id.nav_media)
        val videoList = activity.findViewById<RecyclerView>(R.id.videos_list)
        assertTrue(Launch.waitFor { videoList.childCount > 0 })
        val articleKey = JSONArray(URL("${backend.baseUrl}/apiv1/videos?page=1").readText()).getJSONObject(0).getString("article_key").toLong()
        // Clicking only the title opens the video's article instead of the player.
        videoList.getChildAt(0).findViewById<View>(R.id.video_title).performClick()
        // nextStartedActivity hands out each recorded start only once. The wait below therefore
        // keeps the first non-null intent instead of reading the shadow again.
        fun opened() = shadowOf(activity).nextStartedActivity
        var intent = opened()
        assertTrue(Launch.waitFor { intent = intent ?: opened(); intent != null })
        assertEquals(CoreFragmentContainerActivity::class.java.name, intent!!.component!!.className)
        // The article screen gets the video's article_key as its Long "id_key" extra; -1 means the
        // extra is missing.
        assertEquals(articleKey, intent!!.getLongExtra("id_key", -1))
        assertEquals(null, activity.shown<VideoPlayerFragment>())

        activity.findViewById<TabLayout>(R.id.media_tabs).getTabAt(1)!!.select()
        assertTrue(Launch.waitFor { activity.findViewById<RecyclerView>(R.id.podcasts_list)?.childCount ?: 0 > 0 })
        val podcastKey = JSONArray(URL("${backend.baseUrl}/apiv1/podcasts?page=1").readText()).getJSONObject(0).getString("article_key").toLong()
        activity.findViewById<RecyclerView>(R.id.podcasts_list).getChildAt(0).performClick()
        // Cleared so that the wait picks up the podcast's start, not the video's.
        intent = null
        assertTrue(Launch.waitFor { intent = intent ?: opened(); intent != null })
        assertEquals(CoreFragmentContainerActivity::class.java.name, intent!!.component!!.className)
        assertEquals(podcastKey, intent!!.getLongExtra("id_key", -1))
    }
}
