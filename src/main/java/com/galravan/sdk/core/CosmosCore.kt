/*
 * Builds the content, login and analytics requests of the core, sends them through restClient, and
 * keeps in valueStore the state that later calls need. Most reads go through getUrl. It drops null
 * query values, passes the rest with valueStore to RestUtils.newQueryParams, and hands the built
 * call and a matching serializer to restClient.requestAsync, whose callback goes straight to the
 * caller's AsyncResponse. login stores the token and fetches the comment auth before it answers,
 * and logout clears both. The Disqus thread and narratiive calls build their own URLs from config
 * and skip newQueryParams. A traffic event first fetches a session token when none is stored.
 */
package com.galravan.sdk.core

import android.content.Context
import com.galravan.sdk.core.callback.AsyncCompleted
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.client.ArticleListCacheService
import com.galravan.sdk.core.client.ArticlePersistService
import com.galravan.sdk.core.client.ConnectionService
import com.galravan.sdk.core.client.RestClient
import com.galravan.sdk.core.client.UserClient
import com.galravan.sdk.core.client.createAccessTokenSerializer
import com.galravan.sdk.core.client.createArticleSerializer
import com.galravan.sdk.core.client.createArticleSummaryListSerializer
import com.galravan.sdk.core.client.createDisqusAuthSerializer
import com.galravan.sdk.core.client.createDisqusThreadMetaSerializer
import com.galravan.sdk.core.client.createJsonMediaType
import com.galravan.sdk.core.client.createNarratiiveTokenSerializer
import com.galravan.sdk.core.client.createPodcastListSerializer
import com.galravan.sdk.core.client.createSectionListSerializer
import com.galravan.sdk.core.client.createVideoListSerializer
import com.galravan.sdk.core.model.CosmosAccessToken
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosDisqusAuth
import com.galravan.sdk.core.model.CosmosDisqusThreadMeta
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosPodcastData
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.core.model.CosmosVideoData
import com.galravan.sdk.core.utils.RestUtils
import com.galravan.sdk.core.utils.ValueStore
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * The content and user side of the SDK. What must outlive this object (the access token, the
 * comment auth, the narratiive session) is kept in valueStore.
 */
class CosmosCore(context: Context, val config: CosmosCoreConfig) {

    /**
     * Path segments passed to restClient.buildUrl; LOGIN and COMMENT_AUTH go under
     * UserClient.PATH.
     */
    companion object {
        const val ARTICLES = "articles"
        const val ARTICLE = "article"
        const val SECTIONS = "sections"
        const val VIDEOS = "videos"
        const val PODCASTS = "podcasts"
        const val LOGIN = "login"
        const val COMMENT_AUTH = "disqusauth"
    }

    /**
     * The long-lived services below get the application context rather than the context the caller
     * passed, so none of them holds on to a shorter-lived one.
     */
    private val appContext = context.applicationContext
    val valueStore = ValueStore(appContext)
    val restClient = RestClient(config)
    val userClient = UserClient(config, restClient, valueStore)
    val articleListCacheService = ArticleListCacheService()
    val articlePersistService = ArticlePersistService(appContext)
    val connectionService = ConnectionService(appContext)

    /**
     * Pairs whose value is null are dropped before RestUtils.newQueryParams sees them, and the
     * given order is kept; for example page to 1, section to null, query to "tax" reaches it as
     * {page=1, query=tax}.
     */
    private fun params(vararg pairs: Pair<String, Any?>): Map<String, Any> =
            RestUtils.newQueryParams(valueStore, pairs.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())

    /**
     * path comes after the vararg, so callers must name it, as in getUrl("page" to page, path =
     * arrayOf(VIDEOS)).
     */
    private fun getUrl(vararg pairs: Pair<String, Any?>, path: Array<String>) = restClient.get(restClient.buildUrl(path, params(*pairs)))

    fun getAccessToken(): String? = valueStore.get(RestUtils.ACCESS_TOKEN_KEY, null)

    /**
     * An empty stored token counts as logged out, the same as no token.
     */
    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    /**
     * On success the token is stored, then the comment auth is fetched for it, and only then is
     * asyncResponse told.
     */
    fun login(username: String, password: String, asyncResponse: AsyncResponse<CosmosAccessToken>) {
        // The login body is JSON and carries config.consumerKey beside the credentials; no query
        // params are passed to buildUrl for this call.
        val body = JSONObject().put("username", username).put("password", password).put("consumer_key", config.consumerKey)
        val call = restClient.post(restClient.buildUrl(arrayOf(UserClient.PATH, LOGIN)), body.toString().toRequestBody(createJsonMediaType()))
        restClient.requestAsync(call, object : AsyncResponse<CosmosAccessToken> {
            override fun onSuccess(result: CosmosAccessToken) {
                // Stored before fetchCommentAuth runs, so the new token is already in valueStore,
                // which getUrl hands to RestUtils.newQueryParams, when that request is built.
                valueStore.put(RestUtils.ACCESS_TOKEN_KEY, result.access_token)
                // asyncResponse hears of the successful login only after the comment auth request
                // has ended, whether that request succeeded or failed.
                fetchCommentAuth { asyncResponse.onSuccess(result) }
            }

            // A failed login leaves any stored token and comment auth as they were.
            override fun onFail(error: CosmosError) = asyncResponse.onFail(error)
        }, createAccessTokenSerializer())
    }

    /**
     * The narratiive session token is not touched, so traffic events keep using the same session
     * after logout.
     */
    fun logout() {
        valueStore.remove(RestUtils.ACCESS_TOKEN_KEY)
        valueStore.remove(RestUtils.DISQUS_COMMENT_AUTH)
    }

    /**
     * done runs on both outcomes, so a failing comment auth request does not hold up login; on
     * failure nothing is written, and any comment auth stored earlier stays.
     */
    private fun fetchCommentAuth(done: () -> Unit) {
        restClient.requestAsync(getUrl(path = arrayOf(UserClient.PATH, COMMENT_AUTH)), object : AsyncResponse<CosmosDisqusAuth> {
            override fun onSuccess(result: CosmosDisqusAuth) {
                valueStore.put(RestUtils.DISQUS_COMMENT_AUTH, result.comment_auth)
                done()
            }

            override fun onFail(error: CosmosError) {
                Timber.w("fetchCommentAuth: $error")
                done()
            }
        }, createDisqusAuthSerializer())
    }

    /** The comment auth stored at login; null without an access token. */
    fun getDisqusCommentAuth(accessToken: String?): String? =
            if (accessToken.isNullOrEmpty()) null else valueStore.get(RestUtils.DISQUS_COMMENT_AUTH, null)

    /** page starts at 1. author and refresh are accepted for the callers; author filters by author name. */
    fun getArticleList(asyncResponse: AsyncResponse<List<CosmosArticleSummary>>, page: Int, pageSize: Int, section: String?,
                       subSection: String?, query: String?, publication: String?, author: String? = null, refresh: Boolean = false) {
        // Null filters are left out of the query. For example, page 2, pageSize 20, section "news"
        // and all else null sends only page, page_size and section, plus whatever newQueryParams
        // contributes.
        val call = getUrl("page" to page, "page_size" to pageSize, "section" to section, "subsection" to subSection,
                "query" to query, "publication" to publication, "author" to author, path = arrayOf(ARTICLES))
        restClient.requestAsync(call, asyncResponse, createArticleSummaryListSerializer())
    }

    /**
     * Both article lookups use the ARTICLE path and differ only in whether slug or key is the
     * query value.
     */
    fun getArticleWithSlug(slug: String, asyncResponse: AsyncResponse<CosmosArticle>) =
            restClient.requestAsync(getUrl("slug" to slug, path = arrayOf(ARTICLE)), asyncResponse, createArticleSerializer())

    fun getArticleWithKey(key: Long, asyncResponse: AsyncResponse<CosmosArticle>) =
            restClient.requestAsync(getUrl("key" to key, path = arrayOf(ARTICLE)), asyncResponse, createArticleSerializer())

    fun getSections(asyncResponse: AsyncResponse<List<CosmosSection>>) =
            restClient.requestAsync(getUrl(path = arrayOf(SECTIONS)), asyncResponse, createSectionListSerializer())

    fun getVideos(page: Int, asyncResponse: AsyncResponse<List<CosmosVideoData>>) =
            restClient.requestAsync(getUrl("page" to page, path = arrayOf(VIDEOS)), asyncResponse, createVideoListSerializer())

    fun getPodcastsList(page: Int, asyncResponse: AsyncResponse<List<CosmosPodcastData>>) =
            restClient.requestAsync(getUrl("page" to page, path = arrayOf(PODCASTS)), asyncResponse, createPodcastListSerializer())

    /** The comment count of an article's thread, from the Disqus threads API at config.disqusApiUrl. */
    fun getDisqusThreadInfo(apiKey: String, forum: String, articleUrl: String, slug: String,
                            asyncResponse: AsyncResponse<CosmosDisqusThreadMeta>) {
        // This request skips getUrl and newQueryParams, so only these four values go on the URL;
        // the article slug is sent as the thread identifier.
        val query = mapOf("api_key" to apiKey, "forum" to forum, "thread:link" to articleUrl, "thread:ident" to slug)
        val call = restClient.get(RestUtils.buildUri(config.disqusApiUrl, arrayOf("threads", "list.json"), query).toString())
        restClient.requestAsync(call, asyncResponse, createDisqusThreadMetaSerializer())
    }

    private val narratiiveBase: String
        get() = config.narratiiveHost.let { if (it.startsWith("http")) it else "https://$it" }

    /** Starts a narratiive session for config.narratiiveHostKey and stores its token; then runs next. */
    @JvmOverloads
    fun getNarratiiveSessionToken(next: (() -> Unit)? = null) {
        val url = RestUtils.buildUri(narratiiveBase, arrayOf("session"), mapOf("host_key" to config.narratiiveHostKey)).toString()
        restClient.requestAsync(restClient.get(url), object : AsyncResponse<String> {
            override fun onSuccess(result: String) {
                valueStore.put(RestUtils.NARRATIIVE_SESSION_TOKEN, result)
                next?.invoke()
            }

            // On failure no token is stored and next is not run, so a traffic event that was
            // waiting for this session is dropped after the log line.
            override fun onFail(error: CosmosError) = Timber.w("getNarratiiveSessionToken: $error")
        }, createNarratiiveTokenSerializer())
    }

    /** Reports a view of the article at articlePath, starting a session first when there is none. */
    fun postNarratiiveTrafficEvent(articlePath: String) {
        val token = valueStore.get(RestUtils.NARRATIIVE_SESSION_TOKEN, null)
        if (token.isNullOrEmpty()) {
            // The retry runs only after the session token has been stored, so the second pass
            // finds it in valueStore and sends the event.
            getNarratiiveSessionToken { postNarratiiveTrafficEvent(articlePath) }
            return
        }
        val body = JSONObject().put("token", token).put("host_key", config.narratiiveHostKey).put("path", articlePath)
        val url = RestUtils.buildUri(narratiiveBase, arrayOf("traffic")).toString()
        // AsyncCompleted means the response body is not parsed; both outcomes are only logged, and
        // the caller gets no result.
        restClient.requestAsync(restClient.post(url, body.toString().toRequestBody(createJsonMediaType())), object : AsyncCompleted {
            override fun onSuccess(result: Any?) = Timber.d("postNarratiiveTrafficEvent: sent $articlePath")
            override fun onFail(error: CosmosError) = Timber.w("postNarratiiveTrafficEvent: $error")
        })
    }
}
