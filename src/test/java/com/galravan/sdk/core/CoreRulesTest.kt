/*
 * Robolectric tests of the core's standalone rules, each built from local data with no server.
 * They cover error decoding from response bodies, access-token query parameters, parcel round
 * trips of article summaries, the large-list cache, bookmarks kept on the device, and the time and
 * URL helpers. summary(key) builds a fully populated summary in which every varying field comes
 * from the key. Two calls with the same key are therefore equal, and different keys give different
 * summaries.
 */
package com.galravan.sdk.core

import android.app.Application
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import com.galravan.sdk.core.client.ArticleListCacheService
import com.galravan.sdk.core.client.ArticlePersistService
import com.galravan.sdk.core.client.createErrorSerializer
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.core.model.CosmosAuthorSocial
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosImage
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.core.utils.DateTimeUtils
import com.galravan.sdk.core.utils.PubUtils
import com.galravan.sdk.core.utils.RestUtils
import com.galravan.sdk.core.utils.ValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the core's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreRulesTest {

    /**
     * The application context shared by the ValueStore and ArticlePersistService instances below.
     */
    private val context: Application = RuntimeEnvironment.getApplication()

    private fun summary(key: Long) = CosmosArticleSummary(key = key, slug = "slug-$key", title_section_text = "Title $key",
            image = CosmosImage(url = "https://img/$key.jpg", width = 10),
            section = CosmosSection(id = "news", name = "News", subSections = listOf(CosmosSection(id = "world", isSpecialReport = true))),
            author = CosmosAuthor(name = "A", social = CosmosAuthorSocial(twitter = "t")), published = 1000L * key, comments_enabled = true)

    @Test
    fun cosmosErrorFallbacks() {
        // The four cases expected. A JSON body supplies both code and message. A body without
        // "error" keeps its code and takes the exception text as the message. A non-JSON body
        // gives no code and the exception text. With no body and no exception, the fourth argument
        // becomes the message.
        val serializer = createErrorSerializer()
        assertEquals(CosmosError(220, "Password invalid"),
                RestUtils.getCosmosError(errorSerializer = serializer, rawResponseBody = """{"code":220,"error":"Password invalid"}""", exception = "Unauthorized"))
        assertEquals(CosmosError(5, "Not Found"), RestUtils.getCosmosError("""{"code":5}""", serializer, "Not Found"))
        assertEquals(CosmosError(null, "Bad Gateway"), RestUtils.getCosmosError("<html>", serializer, "Bad Gateway"))
        assertEquals(CosmosError(null, "Rest IO failure"), RestUtils.getCosmosError(null, serializer, null, "Rest IO failure"))
    }

    @Test
    fun queryParamsAddTheStoredTokenUnlessEmpty() {
        val store = ValueStore(context, "rules-test")
        store.put(RestUtils.ACCESS_TOKEN_KEY, "")
        // An empty stored token counts as no token, so only the caller's params come back.
        assertEquals(mapOf("page" to 1), RestUtils.newQueryParams(store, mapOf("page" to 1)))
        store.put(RestUtils.ACCESS_TOKEN_KEY, "tok")
        assertEquals(mapOf("access_token" to "tok", "page" to 1), RestUtils.newQueryParams(store, mapOf("page" to 1)))
        // An access_token passed by the caller wins over the stored one.
        assertEquals("mine", RestUtils.newQueryParams(store, mapOf("access_token" to "mine"))["access_token"])
    }

    @Test
    fun summaryParcelRoundTrip() {
        // Every ad config field is set away from its default, so the equality check after the
        // round trip covers each one.
        val ad = summary(1).copy(adConfig = CosmosAdTypeConfig(typeKey = "banner-1", adType = CosmosAdTypeConfig.AdType.Interscoller,
                autoReload = true, position = CosmosAdTypeConfig.AdPosition.Below, offset = 3, listPlacementIndex = 7))
        val parcel = Parcel.obtain()
        parcel.writeTypedList(listOf(summary(2), ad))
        // Rewinding to position 0 is needed before reading. Both summaries must come back equal
        // and in the order they were written.
        parcel.setDataPosition(0)
        assertEquals(listOf(summary(2), ad), parcel.createTypedArrayList(CosmosArticleSummary.CREATOR))
        parcel.recycle()
    }

    @Test
    fun bigListsAreCachedUnderAKey() {
        val small = (1L..5L).map(::summary)
        val big = (1L..2000L).map(::summary)
        // 5 summaries are below the caching threshold and 2000 are above it; the threshold lies
        // somewhere in between.
        assertFalse(ArticleListCacheService.requireCaching(small))
        assertTrue(ArticleListCacheService.requireCaching(big))
        val cache = ArticleListCacheService()
        val key = cache.cache(big)
        assertEquals(big, cache.get(key))
        // key + 1 was never issued, so it must give null rather than some other cached list.
        assertNull(cache.get(key + 1))
    }

    @Test
    fun bookmarksAreKeptOnTheDevice() {
        val bookmarks = ArticlePersistService(context)
        bookmarks.add(summary(1))
        bookmarks.add(summary(2))
        // Adding summary 1 a second time must not duplicate it. The list keeps the order of first
        // addition.
        bookmarks.add(summary(1))
        // A second service on the same context sees the entries, so they outlive the instance that
        // added them.
        val reopened = ArticlePersistService(context)
        assertEquals(listOf(summary(1), summary(2)), reopened.list())
        // Removal and lookup go by article key.
        reopened.remove(1)
        assertFalse(reopened.has(1))
        assertTrue(reopened.has(2))
    }

    @Test
    fun timeAndUrlRules() {
        val h = 3600_000L
        // Times 11 h apart count as under 12 h, 13 h apart do not. Equal times and a null second
        // time both give false.
        assertTrue(DateTimeUtils.isLessThan12Hours(0, 11 * h))
        assertFalse(DateTimeUtils.isLessThan12Hours(0, 13 * h))
        assertFalse(DateTimeUtils.isLessThan12Hours(5 * h, 5 * h))
        assertFalse(DateTimeUtils.isLessThan12Hours(0, null))
        // The trailing slash of the base and the leading and trailing slashes of the path are all
        // dropped. The result joins them with a single slash and has no trailing slash.
        assertEquals("https://site/bd/news/x", PubUtils.getArticleUrl("https://site/", "/bd/news/x/"))
    }
}
