/*
 * Drives a paged video list. onLink fetches page 1 through the Cosmos SDK. It also connects the
 * view's streams for connectivity, video taps, article taps, scroll-to-end and pull-to-refresh to
 * analytics, navigation or further fetches. Every fetch goes through fetchLatestVideos, which uses
 * the shared lastPage, canLoadMore and loadingBusy fields to request one page at a time. The
 * single asyncResponse callback advances those fields and posts results to the view through
 * handler. Setting lastPage to -1 and canLoadMore to true before fetching restarts paging at page
 * 1.
 */
package com.welvedex.ui.ui.presenter.media

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.data.broadcastReceiver.VideoOpenFragmentPublisher
import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.media.VideosListVu
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.core
import com.galravan.sdk.core.getVideos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosVideoData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber
import kotlin.math.max

/**
 * Presenter for the [VideosListVu]
 */
class VideoListPresenter @JvmOverloads constructor(kodein: Kodein = App.kodein) :
    BasePresenter<VideosListVu>() {

    /**
     * Both dependencies are resolved lazily from the Kodein container passed in, which defaults to
     * App.kodein.
     */
    val cosmos: Cosmos by kodein.instance()
    val analyticsService: AnalyticsService by kodein.instance()

    /**
     * Async-Response callback for [getVideos] request
     */
    private val asyncResponse: AsyncResponse<List<CosmosVideoData>> by lazy {
        // Created on first use and reused for every getVideos call, so it reads and writes the
        // presenter's paging fields directly.
        object : AsyncResponse<List<CosmosVideoData>> {

            override fun onSuccess(result: List<CosmosVideoData>?) {
                // A null result is handled as an empty page.
                val videos = result ?: emptyList()
                Timber.d("Number of videos fetched = ${videos.size}")
                // Update pagination variables
                lastPage = getNextPage()
                // Page 1 allows more loading if it returned anything, and later pages only if they
                // returned at least 20 items; for example, a page 2 with 15 videos sets
                // canLoadMore to false and stops further fetches until paging is reset.
                canLoadMore =
                    (lastPage == FIRST_PAGE && videos.isNotEmpty()) || (lastPage > FIRST_PAGE && videos.size >= 20)
                // Cleared before posting to the view so the next fetchLatestVideos call is not
                // blocked.
                loadingBusy = false

                handler.post {
                    // Both branches hand over the page and hide the spinner; only the scroll
                    // branch passes isScrolling as true and then clears the flag the scroll-end
                    // listener set.
                    if (isScrolling) {
                        //add to videos section
                        vu?.updateVideos(videos, isScrolling = isScrolling)
                        vu?.hideLoading()
                        isScrolling = false
                    } else {
                        //add videos section
                        vu?.updateVideos(videos, isScrolling = false)
                        vu?.hideLoading()
                    }
                }
            }

            override fun onFail(error: CosmosError) {
                Timber.d("Failed to fetch videos.")
                // lastPage is left unchanged, so the next trigger requests the same page again.
                loadingBusy = false
                isScrolling = false
                handler.post {
                    vu?.updateForEmpty(error.error)
                    vu?.hideLoading()
                }
            }
        }
    }

    /**
     * Volatile variables for pagination calculations and decisions
     */
    @Volatile private var lastPage: Int = -1
    /**
     * loadingBusy keeps requests from overlapping, and canLoadMore ends paging after a short page.
     */
    @Volatile private var canLoadMore: Boolean = true
    @Volatile private var loadingBusy: Boolean = false
    /**
     * Only touched inside the main-thread connection subscriber; because it starts false, the
     * first connected emission also resets paging and fetches.
     */
    private var isBackOnline: Boolean = false
    @Volatile internal var isScrolling: Boolean = false

    override fun onLink(vu: VideosListVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)

        // Fetch first page initially
        lastPage = -1
        // Paging is reset on every link so a re-linked view starts again from page 1.
        canLoadMore = true
        analyticsService.evtScreenVideos()
        fetchLatestVideos()

        // A connected emission after a disconnect restarts paging from page 1, repeated connected
        // emissions are ignored while isBackOnline is true, and a disconnect shows the empty state
        // with a null error.
        rxSubs.add(cosmos.core.connectionService.connectionChangedObserver
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ connected ->
                if (connected && !isBackOnline) {
                    isBackOnline = true
                    // Reset paging variables
                    lastPage = -1
                    canLoadMore = true
                    fetchLatestVideos()
                } else if (!connected) {
                    isBackOnline = false
                    vu.updateForEmpty(null)
                }
            }, { e -> Timber.e(e, "Connection Changed Observer failed") }))

        // Setup the video select listener
        rxSubs.add(vu.videoSelectObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ video ->
                Timber.d("Success getting video: ${video.widget_data?.id}")
                analyticsService.evtVideoPlay(video.article_key, video.url)
                VideoOpenFragmentPublisher.publish(video)
            }, { e -> Timber.e(e, "Failed to get selected video for ${e.message}") }))

        // Setup the article open listener
        rxSubs.add(vu.articleSelectObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ video ->
                val articleId = video.article_key?.toLong() ?: -1L
                // A missing article_key maps to -1, so only positive ids navigate and log
                // analytics.
                if (articleId > 0) {
                    val bundle = Bundle().apply {
                        putLong("id_key", articleId)
                    }
                    vu.gotoArticle(bundle)
                    video.article_url?.let {
                        analyticsService.evtVideoArticleOpen(it)
                    }
                }
            }, {})
        )

        // Setup scroll listener
        rxSubs.add(vu.scrollEndObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ firstVisibleItemPosition ->
                Timber.d("setScrollListener: firstVisibleItemPosition = $firstVisibleItemPosition, lastPage = $lastPage, canLoadMore = $canLoadMore, loadingBusy = $loadingBusy")
                // This flag goes to updateVideos and is cleared only once the scroll-triggered
                // result arrives, so it is set only when a page is fetched.
                if (canLoadMore && !loadingBusy) isScrolling = true
                // Called on every scroll end; fetchLatestVideos itself returns without a request
                // when paging is exhausted or a request is running.
                fetchLatestVideos()
            }, { e -> Timber.e(e, "scrollEndObservable failed") }))

        // Setup refresh listener
        rxSubs.add(vu.setPullToRefreshListener()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Reset paging variables
                lastPage = -1
                canLoadMore = true
                fetchLatestVideos()

                // Hide the refresh indicator after a delay
                handler.postDelayed({
                    // The refresh indicator is hidden after a fixed 4 seconds, independent of when
                    // the fetch completes.
                    vu.hideRefreshLoading()
                }, 4_000L)
            }, { e -> Timber.e(e, "setRefreshListener failed") }))
    }

    internal fun fetchLatestVideos() {
        Timber.d("fetchLatestVideos()")
        // Nothing happens while a request is running or after a short page has ended paging.
        if (canLoadMore && !loadingBusy) {
            loadingBusy = true
            val page = getNextPage()
            val videosCount = vu?.getVideosCount()
            // The spinner shows for pages after the first, or for page 1 only when the list is
            // empty; for example, a refresh over existing items fetches page 1 without it.
            if (page > FIRST_PAGE || (page == FIRST_PAGE && (videosCount ?: 0) == 0)) {
                vu?.showLoading()
            }
            cosmos.getVideos(page, asyncResponse)
        }
    }

    /**
     * With lastPage at -1 after a reset, max(0, 1) gives 1; after page 1 succeeds lastPage is 1
     * and the next request is page 2.
     */
    fun getNextPage(): Int {
        return max(lastPage + 1, FIRST_PAGE)
    }

    companion object {
        private const val FIRST_PAGE: Int = 1
    }
}
