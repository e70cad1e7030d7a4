/*
 * Shows one article, using a held article, an advert stub or a fetch by key or slug. onLink sets
 * up the Vu, subscribes to article selection and auth requests, and then either shows the held
 * article or starts one fetch. Fetch callbacks store the result and post the display to the
 * main-thread handler. show publishes the summary to the host's menu and logs notification opens.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.business.CosmosService
import com.welvedex.ui.data.model.NullableWrapper
import com.welvedex.ui.ui.vu.ArticleVu
import com.welvedex.ui.utils.AuthUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.getArticleWithKey
import com.galravan.sdk.core.getArticleWithSlug
import com.galravan.sdk.core.isLoggedIn
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.model.CosmosContentType
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * One article: by its summary (pager), its id (push, media) or its slug (links, static pages).
 */
class ArticlePresenter(kodein: Kodein = App.kodein) : BasePresenter<ArticleVu>() {

    private val cosmos: Cosmos by kodein.instance()
    private val cosmosService: CosmosService by kodein.instance()
    private val analyticsService: AnalyticsService by kodein.instance()

    private var article: CosmosArticle? = null
    private var summary: CosmosArticleSummary? = null
    private var listInfo: CosmosArticleListInfo? = null
    /**
     * True while a fetch is running, so a link during that time does not start a second request.
     */
    private var loading = false

    override fun onLink(vu: ArticleVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        summary = args.getParcelable(SUMMARY_KEY)
        listInfo = args.getParcelable(LIST_INFO_KEY)
        // A missing type code is read as -1 and passed to ArticleType.fromCode.
        val type = ArticleType.fromCode(args.getInt(TYPE_KEY, -1))
        vu.setup(cosmos, type, listInfo, cosmosService.articleHeaderHolderLayoutMap, cosmosService.relatedArticleLayoutMap,
            cosmosService.adUnitId, cosmosService.articleListWidgetHeaderLayoutMap, cosmosService.filteredPubs)

        rxSubs.add(vu.articleSelectObservable.subscribe({ stub ->
            val params = Bundle()
            // A stub with a key opens by id; only one without a key opens by slug.
            stub.key?.let { params.putLong(ID_KEY, it) } ?: params.putString(SLUG_KEY, stub.slug)
            this.vu?.gotoArticle(params)
        }, { Timber.e(it, "articleSelectObservable failed") }))
        rxSubs.add(vu.authRequestObservable.subscribe({ login ->
            this.vu?.gotoAuth(login, args.getString(AuthUtils.PUBLICATION_KEY) ?: cosmosService.publication)
        }, { Timber.e(it, "authRequestObservable failed") }))

        // A pager's interstitial ad page is the SDK's advert article: there is nothing to fetch.
        if (article == null) article = summary?.takeIf { it.adConfig != null }?.let { CosmosArticle(key = it.key, slug = it.slug) }
        // A registration article that came with its roadblock is fetched again once the reader has signed in.
        if (article?.content_type == CosmosContentType.REGISTRATION && cosmos.isLoggedIn() && article?.widgets?.any { it.type == "no-access" } == true) article = null
        val shown = article
        if (shown != null) {
            show(shown, isNotification = false)
        } else if (!loading) {
            val response = object : AsyncResponse<CosmosArticle> {
                override fun onSuccess(result: CosmosArticle?) {
                    loading = false
                    article = result
                    // The runnable is removed if the presenter unlinks first, but the stored
                    // article is shown by the next link; a null result shows nothing and is
                    // fetched again on the next link.
                    handler.post { result?.let { show(it, args.getBoolean(IS_NOTIFICATION_KEY)) } }
                }

                override fun onFail(error: CosmosError) {
                    loading = false
                    Timber.w("article fetch failed: $error")
                    handler.post {
                        this@ArticlePresenter.vu?.let { it.showError(cosmos, it.activity.getString(R.string.api_call_error)) }
                    }
                }
            }
            // The summary's key wins over an id in the arguments, and the slug is used only when
            // neither gives a key.
            val key = summary?.key ?: if (args.containsKey(ID_KEY)) args.getLong(ID_KEY) else null
            val slug = args.getString(SLUG_KEY)
            loading = true
            when {
                key != null -> cosmos.getArticleWithKey(key, response)
                !slug.isNullOrEmpty() -> cosmos.getArticleWithSlug(slug, response)
                else -> loading = false
            }
        }
    }

    private fun show(article: CosmosArticle, isNotification: Boolean) {
        val vu = vu ?: return
        vu.showArticle(cosmos, article)
        // When there is no summary and the article has a key, one is built from the article;
        // otherwise null is published and the host menu hides its items.
        val shownSummary = summary ?: article.key?.let {
            CosmosArticleSummary(key = it, slug = article.slug ?: "", pub_url = article.pub_url,
                section = article.section, published = article.published, updated = article.updated,
                comments_enabled = article.comments_enabled)
        }
        vu.articlePresentedPublisher?.onNext(NullableWrapper(shownSummary))
        // Only the fetch path can pass true here, because a held article is always shown with
        // false.
        if (isNotification) analyticsService.evtNotificationOpened(article.title_text, article.slug)
    }

    fun clearFocus() {
        vu?.clearFocus()
    }

    companion object {
        const val SUMMARY_KEY = "summary_key"
        const val LIST_INFO_KEY = "list_info_key"
        const val ID_KEY = "id_key"
        const val SLUG_KEY = "slug_key"
        const val TYPE_KEY = "type_key"
        const val IS_NOTIFICATION_KEY = "is_notification"
    }
}
