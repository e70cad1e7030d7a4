/*
 * End-to-end tests that drive a Cosmos instance against a StubBackend, started on a free port
 * before each test and stopped after it. Every call reports through an AsyncResponse, so await
 * turns it into a (result, error) pair by blocking on a latch for up to ten seconds. The tests
 * cover paging and filtering of article lists, videos and podcasts, and fetching articles by slug
 * and by key. They also cover login state carried across Cosmos instances, backend error codes,
 * comment-thread counts, the Narratiive session token, and failure on a truncated body.
 */
package com.galravan.sdk.core

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.client.RestClient
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.utils.PubUtils
import com.galravan.sdk.core.utils.RestUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.StubBackend
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The core's jobs, through Cosmos as the app calls them, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CosmosCoreTest {

    private lateinit var server: StubBackend
    private lateinit var cosmos: Cosmos

    /**
     * Every base URL and host points at the stub server, the Narratiive and Disqus ones under
     * their own paths. This reads server.baseUrl, so it must run after the server has started.
     */
    private fun newCosmos() = Cosmos(RuntimeEnvironment.getApplication(), CosmosCoreConfig(
            consumerKey = "test", baseUrl = server.baseUrl, baseM3U8FileUrl = server.baseUrl,
            narratiiveHost = "${server.baseUrl}/narratiive", narratiiveHostKey = "host-key",
            disqusApiUrl = "${server.baseUrl}/disqus"))

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port, so tests do not collide on a fixed one.
        server = StubBackend(0).start()
        cosmos = newCosmos()
    }

    @After
    fun tearDown() = server.stop()

    /** Runs a call and waits for its callback, which arrives on an OkHttp thread. */
    private fun <T> await(call: (AsyncResponse<T>) -> Unit): Pair<T?, CosmosError?> {
        val latch = CountDownLatch(1)
        // Written on the callback thread and read after await. The latch's countDown and await
        // make the write visible here.
        var result: Pair<T?, CosmosError?> = null to null
        call(object : AsyncResponse<T> {
            override fun onSuccess(r: T) { result = r to null; latch.countDown() }
            override fun onFail(e: CosmosError) { result = null to e; latch.countDown() }
        })
        // A missing callback fails the test instead of hanging it. The pair is always (result,
        // null) or (null, error).
        assertTrue("no callback", latch.await(10, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun articleListPagesAndFilters() {
        // With page size 4, page 1 holds 4 articles and page 2 the remaining 3, so the "bd" list
        // has 7. No key may appear on both pages.
        val first = await { cosmos.getArticleList(it, 1, 4, null, null, null, "bd", null, false) }.first!!
        val second = await { cosmos.getArticleList(it, 2, 4, null, null, null, "bd", null, false) }.first!!
        assertEquals(4, first.size)
        assertEquals(3, second.size)
        assertTrue(first.map { it.key }.intersect(second.map { it.key }.toSet()).isEmpty())
        assertEquals("News", first[0].section?.name)

        // The section and subsection "mining" narrow the list to one slug. A free-text query with
        // no publication finds the single key 1004.
        val mining = await { cosmos.getArticleList(it, 1, 20, "mining", "mining", null, "bd", null, false) }.first!!
        assertEquals(listOf("miner-expands-platinum-output"), mining.map { it.slug })
        val search = await { cosmos.getArticleList(it, 1, 20, null, null, "grid plan", null, null, false) }.first!!
        assertEquals(listOf(1004L), search.map { it.key })
    }

    @Test
    fun videosAndPodcastsPageByTwenty() {
        // Page 1 of videos is full at 20. Page 2 of podcasts holds only the 5 left over.
        val videos = await<List<com.galravan.sdk.core.model.CosmosVideoData>> { cosmos.getVideos(1, it) }.first!!
        assertEquals(20, videos.size)
        assertEquals("vid0001", videos[0].widget_data?.id)
        assertTrue(videos[0].article_key!!.toLong() > 0)
        assertEquals(5, await { cosmos.getPodcastsList(2, it) }.first!!.size)
    }

    @Test
    fun articleBySlugAndByKey() {
        val article = await { getArticleWithSlug(cosmos, "miner-expands-platinum-output", it) }.first!!
        assertTrue(PubUtils.isArticleComplete(article))
        assertEquals("Mining", article.subsection?.name)
        // The related-article widget carries the stub of key 1004, the same article the search
        // above found.
        val related = article.widgets!!.first { it.type == "related_article_widget" }.data?.article!!
        assertEquals(1004L, related.key)

        // Fetching by key 1003 must give the same article as fetching by its slug.
        assertEquals(article.slug, await { getArticleWithKey(cosmos, 1003L, it) }.first!!.slug)

        // An unknown slug fails, and the HTTP status 404 becomes the error code.
        val (missing, error) = await { getArticleWithSlug(cosmos, "no-such-article", it) }
        assertNull(missing)
        assertEquals(404, error!!.code)
    }

    @Test
    fun loginThenUserMeAndLogout() {
        val token = await { cosmos.login("reader@example.com", "reader-pass", it) }.first!!
        // A new Cosmos (as after the app rebuilds its graph) still holds the login.
        val again = newCosmos()
        assertTrue(again.isLoggedIn())
        // The new instance reads back the very token that login returned.
        assertEquals(token.access_token, getAccessToken(again))
        assertEquals("reader@example.com", await { again.getUserInfo(it) }.first!!.email)
        // Once signed in, the Disqus auth string is non-empty; after logout it becomes null.
        assertFalse(getDisqusCommentAuth(again, getAccessToken(again)).isNullOrEmpty())

        // Logout on the second instance clears the shared login, so the first instance also reads
        // as logged out and gets 401 for user info.
        again.logout()
        assertFalse(cosmos.isLoggedIn())
        assertNull(getDisqusCommentAuth(cosmos, getAccessToken(cosmos)))
        assertEquals(401, await { cosmos.getUserInfo(it) }.second!!.code)
    }

    @Test
    fun loginFailuresCarryTheBackendCode() {
        // The backend's code comes through unchanged: 220 for a wrong password, 10 for an unknown
        // address. A failed login leaves no session.
        assertEquals(220, await { cosmos.login("reader@example.com", "wrong", it) }.second!!.code)
        assertEquals(10, await { cosmos.login("nobody@example.com", "x", it) }.second!!.code)
        assertFalse(cosmos.isLoggedIn())
        // createUser fails with code 11 for one address, and for a new address succeeds and echoes
        // the email.
        assertEquals(11, await { cosmos.createUser("editor@example.com", it) }.second!!.code)
        assertEquals("new@example.com", await { cosmos.createUser("new@example.com", it) }.first!!.email)
    }

    @Test
    fun disqusThreadCountAndNarratiiveSession() {
        // The thread is looked up by the article URL with a trailing slash. The stub's post count
        // comes from key 1003: (1003 × 7) mod 40 = 7021 mod 40 = 21.
        val url = PubUtils.getArticleUrl("https://site.example", "/bd/companies/mining/miner-expands-platinum-output/") + "/"
        val meta = await { getDisqusThreadInfo(cosmos, "key", "forum", url, "other-slug", it) }.first!!
        assertEquals((1003 * 7) % 40, meta.response!![0].posts)

        val latch = CountDownLatch(1)
        // The callback only counts down. The check is that the token was then written to the value
        // store.
        cosmos.core.getNarratiiveSessionToken { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertFalse(cosmos.core.valueStore.get(RestUtils.NARRATIIVE_SESSION_TOKEN, null).isNullOrEmpty())
    }

    @Test
    fun aBodyCutShortIsReportedAsAFailure() {
        // The connection drops after the first bytes of a 100-byte body.
        val socket = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        // Two accepts serve the two requests below. Each reply promises 100 bytes but sends only
        // two before the socket closes.
        thread { repeat(2) { socket.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[{".toByteArray()) } } }
        val url = "http://127.0.0.1:${socket.localPort}"
        val config = CosmosCoreConfig(consumerKey = "test", baseUrl = url, baseM3U8FileUrl = url, narratiiveHost = url, narratiiveHostKey = "key")
        // Both the video list and the raw m3u8 request must end in onFail, not in success and not
        // in a hang.
        assertNotNull(await<List<com.galravan.sdk.core.model.CosmosVideoData>> { Cosmos(RuntimeEnvironment.getApplication(), config).getVideos(1, it) }.second)
        val client = RestClient(config)
        assertNotNull(await<String> { client.requestM3u8File(client.get(client.buildUrl(arrayOf("list.m3u8"))), it) }.second)
        socket.close()
    }
}
