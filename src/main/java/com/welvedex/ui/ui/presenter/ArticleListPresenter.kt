/*
 * Loads paged article summaries for the home list, a section, a subsection or a search query, and
 * feeds them to an ArticleListVu. onLink reads the arguments, sets up the view, subscribes to the
 * view's events and the app's event streams, and starts the first load. loadMoreArticles requests
 * one page at a time through the shared asyncResponse callback, which updates the paging state and
 * posts the view updates to handler. The state lastPage, requestedPage, loadingBusy, canLoadMore
 * and isRefresh is shared between those two paths and the event subscriptions. Selecting an
 * article either passes the list in the Bundle or caches it through gotoCachedArticles first.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.CosmosAdService
import com.welvedex.ui.business.CosmosService
import com.welvedex.ui.data.broadcastReceiver.RxEvent
import com.welvedex.ui.data.broadcastReceiver.ScrollToTopRxBus
import com.welvedex.ui.ui.vu.ArticleListVu
import com.welvedex.ui.utils.ArticleListUtils
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.getArticleList
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.client.ArticleListCacheService
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.utils.ArticleUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber
import kotlin.math.max

/**
 * Dependencies come from the given Kodein container, App.kodein by default.
 */
class ArticleListPresenter(kodein: Kodein = App.kodein) : ListFocusablePresenter<ArticleListVu>() {

    internal val cosmos: Cosmos by kodein.instance()
    internal val cosmosService: CosmosService by kodein.instance()
    private val cosmosAdService: CosmosAdService by kodein.instance()
    /**
     * Reading cosmos here resolves the injected Cosmos while the presenter is being constructed,
     * so the container must already provide it.
     */
    private val cacheService = cosmos.getCore().articleListCacheService
    /**
     * The four arg fields are filled from the link arguments in onLink and drive both the view
     * setup and every page request.
     */
    private var argSection: CosmosSection? = null
    private var argQuery: String? = null
    private var argSubSection: CosmosSection? = null
    private var argsSubSectionParent: String? = null
    @Volatile
    var isAppReopening : Boolean = false
    @Volatile
    var isRefresh = false
    @Volatile
    internal var loadingBusy = false
    @Volatile
    var newPubSection: String? = null
    @Volatile
    var newPublication: String? = null

    @Volatile
    var lastPage = -1

    @Volatile
    internal var canLoadMore = true

    @Volatile
    private var requestedPage = -1

    /**
     * Read from cosmosAdService on first use and kept for the presenter's life.
     */
    val adListConfig: List<CosmosAdTypeConfig>? by lazy {
        cosmosAdService.homeListAdConfig
    }

    /**
     * One callback object is built lazily and reused for every page request.
     */
    private val asyncResponse: AsyncResponse<List<CosmosArticleSummary>> by lazy {
        object : AsyncResponse<List<CosmosArticleSummary>> {

            override fun onSuccess(result: List<CosmosArticleSummary>?) {
                // A null result is handled as an empty page, so it also stops further loading.
                val response = result ?: emptyList()
                Timber.d("asyncResponse.onSuccess, response size = ${response.size}")
                // loadMoreArticles sets lastPage to one below the page it asks for, so nextPage
                // normally equals requestedPage: page 3 requested leaves lastPage 2 and nextPage
                // 3. A refresh meanwhile sets lastPage to -1, giving nextPage 1, which differs
                // from 3.
                val page = nextPage
                // A pull to refresh while this page was on its way set lastPage back: the page is
                // dropped and the refresh's first page is asked for.
                if (page != requestedPage) {
                    loadingBusy = false
                    // The refresh's own loadMoreArticles call found loadingBusy set and did
                    // nothing, so the load is started again here.
                    handler.post { loadMoreArticles() }
                    return
                }

                lastPage = page
                // Both branches need a non-empty page and nextPage is never below FIRST_PAGE, so
                // this is true exactly when the page had articles.
                canLoadMore = when {
                    page == FIRST_PAGE && response.isNotEmpty() -> true
                    page > FIRST_PAGE && response.isNotEmpty() -> true
                    else -> false
                }
                loadingBusy = false
                Timber.d(
                    "asyncResponse.onSuccess, page = $page, lastPage = $lastPage, canLoadMore = $canLoadMore, totalSize = ${(vu?.articles?.size ?: 0) +
                        response.size}, loadingBusy = $loadingBusy")
                handler.post {
                    vu?.let { vu ->
                        val filteredArticles = UiUtils.filterArticlesFromAltPubs(cosmosService.filteredPubs, response)
                        vu.showArticles(cosmos, filteredArticles, isBookmarks = false,
                            isRefresh = isRefresh, isAppReOpening = isAppReopening, listAdConfig = adListConfig ?: emptyList())
                        vu.hideLoading()
                        vu.hideRefreshLoading()
                        isRefresh = false
                        isAppReopening = false
                        result?.let {
                            if (it.isNotEmpty()) {
                                // The interscroller is shown 1.5 seconds after a non-empty page;
                                // an empty page leaves it as it was.
                                handler.postDelayed({ vu.makeInterscrollerVisible(true) }, 1500)
                            }
                        }
                    }
                    // Runs after the articles are handed to the view, and runs even when no view
                    // is linked.
                    resolveFocusOnArticleRequest()
                }
            }

            override fun onFail(error: CosmosError) {
                Timber.w("getHomeArticleList: onFail: error = $error")
                // lastPage and canLoadMore stay as they were, so the next scroll, refresh or
                // reconnect asks for the same page again.
                loadingBusy = false
                handler.post {
                    vu?.let { vu ->
                        vu.showError(cosmos, vu.rootView?.context?.getString(R.string.api_call_error)
                                ?: error.error)
                        vu.hideLoading()
                        vu.hideRefreshLoading()
                        vu.makeInterscrollerVisible(false)
                    }
                }
            }
        }
    }

    override fun onLink(vu: ArticleListVu, inState: Bundle?, args: Bundle) {

        super.onLink(vu, inState, args)
        argSection = args.getParcelable(SECTION_KEY)
        argQuery = args.getString(QUERY_KEY, null)
        argSubSection = args.getParcelable(SUB_SECTION_KEY)
        argsSubSectionParent = args.getString(SUB_SECTION_PARENT_KEY)
        val smallLayoutMap = cosmosService.smallSummaryLayoutMap
        val bigLayoutMap = cosmosService.bigSummaryLayoutMap
        // Header title: the query wins, then the section name, then the subsection name; home gets
        // null.
        val query = argQuery ?: argSection?.name ?: argSubSection?.name
        // Any non-empty query, section name or subsection name inverts the header colours, so only
        // the home list keeps the normal ones.
        val isDynamicLayout = !argQuery.isNullOrEmpty() || !argSection?.name.isNullOrEmpty() || !argSubSection?.name.isNullOrEmpty()
        val adErrorText = vu.rootView.resources.getString(R.string.api_call_error)
        val homeAdUnitPath = cosmosService.adUnitId
        // Ad unit path: "home" with no section or subsection, else the section id or its
        // lowercased name, else a path built from the subsection and its parent.
        val sectionAdUnitPath = when {
            argSection == null && argSubSection == null -> HOME
            argSection != null -> argSection?.id ?: argSection?.name?.lowercase()
            else -> ArticleListUtils.getSubsectionAdUnitIdPath(argsSubSectionParent, argSubSection?.id)
        }
        val interscrollerAdUnitPath = cosmosAdService.getInterscrollerId()
        val listAdSizeMap = cosmosAdService.homeListAdSizeMap

        // The section link is parsed only when setup returns true.
        if (vu.setup(
                cosmos = cosmos, smallSummaryLayoutMap = smallLayoutMap, bigSummaryLayoutMap = bigLayoutMap,
                bigFirstArticle = true, headerTitle = query, invertHeaderColours = isDynamicLayout, "",
                emptyMessage = adErrorText, emptyIcon = R.drawable.ic_nav_today_selected,
                adUnitIdRes = homeAdUnitPath, adUnitIdPath = sectionAdUnitPath,
                nativeAdId = interscrollerAdUnitPath, templateId = cosmosAdService.getInterscrollerTemplateId(),
                adSizeMap = listAdSizeMap, isBookmarks = false,
                listAdConfig = adListConfig ?: emptyList())
        ) {
            argSection?.let {
                // Takes the first and last non-empty path segments, so "/pub/sec/" gives
                // publication "pub" and section "sec". A link with no non-empty segment gives
                // null, and the list falls back to the section id.
                val linkSegments = it.link?.split("/")
                newPublication = linkSegments?.firstOrNull { item -> item.isNotEmpty() }
                newPubSection = linkSegments?.lastOrNull { item -> item.isNotEmpty() }
            }
        }

        // The subsection link is parsed whatever setup returned, and when both are given it
        // overwrites the values taken from the section.
        argSubSection?.let {
            val linkSegments = it.link?.split("/")
            newPublication = linkSegments?.firstOrNull { item -> item.isNotEmpty() }
            newPubSection = linkSegments?.lastOrNull { item -> item.isNotEmpty() }
        }

        vu.setRefreshEnabled(true)

        rxSubs.add(vu.articleSelectObservable
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { article ->
                            Timber.d("articleSelectObservable success: $article")

                            // Index in the view's list as shown, which is where interstitial
                            // placement starts from.
                            val selectedArticleIndex = vu.articles.indexOf(article)

                            val articles = ArticleUtils.removeListAdsAndPlaceInterstitialAds(vu.articles,
                                    cosmosAdService.interstitialAdList, selectedArticleIndex)

                            val params = Bundle()

                            // One-based position of the selected article in the rebuilt list; an
                            // article not found gives 0.
                            val current = articles.indexOfFirst { it.key == article.key }.plus(1)
                            val totalSizeWithoutAds = articles.size
                            params.putParcelable("list_info_key",
                                CosmosArticleListInfo(current,totalSizeWithoutAds))

                            // ArticleListCacheService decides whether the list is passed through
                            // the cache or inside the Bundle.
                            if (ArticleListCacheService.requireCaching(articles)) {
                                gotoCachedArticles(articles, cacheService, params, rxSubs, vu, isBookmarks = false)

                            } else {
                                // Small number of articles: send them directly instead of caching

                                Timber.d("small number of articles, gotoArticle directly")

                                // Prepare data to send
                                params.putParcelableArrayList("article_list_key", ArrayList(articles))

                                // Send request
                                vu.gotoArticle(params, isBookmarks = false)
                            }
                        }, { t -> Timber.e(t, "articleSelectObservable failed") }
                )
        )

        rxSubs.add(vu.setScrollListener()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { visibleItem ->
                            Timber.d("setScrollListener: firstVisibleItemPosition = $visibleItem, " +
                                    "lastPage = $lastPage, canLoadMore = $canLoadMore, loadingBusy = $loadingBusy")
                            // Past the last page (canLoadMore cleared by an empty page) nothing
                            // is requested until a refresh.
                            loadMoreArticles()

                        }, { t -> Timber.e(t, "setScrollListener failed") }
                )
        )
        // When the interscroller fails to load, the list collapses it at the placement index of
        // the interscroller ad config; with no such config nothing changes.
        rxSubs.add(vu.failedToLoadInterscrollerObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val position = adListConfig?.find { it.adType == CosmosAdTypeConfig.AdType.Interscoller }?.listPlacementIndex
                position?.let {
                    vu.updateListToCollapseInterScroller(cosmos, it)
                }
            },{
                Timber.e(it)
            })
        )

        rxSubs.add(vu.setPullToRefreshListener()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // Starting again from page 1: lastPage -1 gives nextPage 1, and
                            // isRefresh stops the view's page hint from skipping ahead.
                            isRefresh = true
                            canLoadMore = true
                            lastPage = -1
                            loadMoreArticles()
                        }, { t -> Timber.e(t, "setRefreshListener failed") }
                )
        )

        rxSubs.add(cosmos.getCore().connectionService.connectionChangedObserver
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // Regaining a connection retries loading; the canLoadMore and
                            // loadingBusy checks still apply.
                            if(it){ loadMoreArticles() }
                        }, { t -> Timber.e(t, "Connection Chenge Observer failed") }
                )
        )

        // scrollTop observable
        val scrollTopObserver = ScrollToTopRxBus.listen(
                RxEvent.EventScrollTop::class.java).subscribe {
            if (it.scrollTop) {
                // Scroll-to-top events from the bus move the list back to its first item.
                vu.scrollToPositionInList(0)
            }
        }
        rxSubs.add(scrollTopObserver)

        Timber.d("onLink: lastPage = $lastPage")

        // Initial article loading
        if (lastPage == -1) {
            // A view linked again after pages were loaded keeps them and only resolves a pending
            // focus request.
            loadMoreArticles()

        } else {
            // Resolve a pending article focus request
            resolveFocusOnArticleRequest()
        }
    }
    // Load the next page of articles
    private fun loadMoreArticles() {
        if (canLoadMore && !loadingBusy) {
            loadingBusy = true
            val previousPageFromNumArticles = vu?.previousPageFromNumArticles
            // When the view reports a later page than nextPage (from the number of articles it
            // already holds), loading jumps there, and lastPage is set one below it so onSuccess
            // reads the same page back through nextPage. With lastPage 0 and a reported page 3,
            // lastPage becomes 2 and page 3 is requested. A refresh starts from the first page.
            val page = if(!isRefresh && previousPageFromNumArticles != null && previousPageFromNumArticles > nextPage) {
                lastPage = previousPageFromNumArticles.minus(1)
                previousPageFromNumArticles
            } else {
                nextPage
            }
            // Recorded before the request so a response that arrives after a refresh can be told
            // apart.
            requestedPage = page
            Timber.d("loadMoreArticles: page = $page, lastPage = $lastPage, loadingBusy = $loadingBusy, canLoadMore = $canLoadMore")
            vu?.showLoading()

            // The section sent is the last link segment when one was found, otherwise the section
            // id.
            val section = newPubSection ?: argSection?.id
            val subSectionId = argSubSection?.id
            val query = argQuery
            // Publication: the section's own publication id, else the app's publication for lists
            // without a query; searches send null.
            val publicationId = argSection?.cosmosPublicationId
                ?: if (query.isNullOrEmpty()) {
                    cosmosService.publication
                } else {
                    null
                }

            // Pages hold 20 articles and all arrive through the shared asyncResponse.
            cosmos.getArticleList(
                asyncResponse, page, 20, section,
                subSectionId, query, publicationId, null, false)
        }
    }

    /**
     * Never below FIRST_PAGE: lastPage -1 gives max(0, 1) = 1, and lastPage 3 gives 4.
     */
    val nextPage: Int
        get() = max(lastPage + 1, FIRST_PAGE)

    companion object {
        const val SECTION_KEY = "section_key"
        const val SUB_SECTION_KEY = "sub_section_key"
        const val SUB_SECTION_PARENT_KEY = "sub_section_parent_key"
        const val QUERY_KEY = "query"
        private const val HOME = "home"
        private const val FIRST_PAGE = 1

        // Caches the list on a computation thread, stores the returned key in params under
        // "key_cache", then opens the article on the main thread. The subscription is added to
        // rxSubs, so disposing it drops the navigation. A failure only hides the loading indicator
        // and opens nothing.
        fun gotoCachedArticles(articleList: List<CosmosArticleSummary>,
                               cacheService: ArticleListCacheService,
                               params: Bundle,
                               rxSubs: CompositeDisposable,
                               vu: ArticleListVu?,
                               isBookmarks: Boolean) {

            Timber.d("gotoCachedArticles: articleList.size = ${articleList.size}")

            vu?.showLoading()

            rxSubs.add(Single.fromCallable { cacheService.cache(articleList) }
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { cacheKey ->
                                Timber.d("Success caching articles, cacheKey = $cacheKey")

                                params.putInt("key_cache", cacheKey)

                                // With no view, no loading indicator was shown and nothing is
                                // opened.
                                if (vu != null) {
                                    vu.gotoArticle(params, isBookmarks)
                                    vu.hideLoading()
                                }
                            },
                            { t ->
                                Timber.e(t, "Failed caching articles")
                                vu?.hideLoading()
                            })
            )
        }
    }

}
