/*
 * Drives a paged podcast list. On link it resets paging, logs a screen event, shows loading and
 * fetches the first page. It then subscribes to the view's refresh, pull-to-refresh, scroll-end,
 * article-select and load-failure streams, and to connectivity changes. Every fetch goes through
 * fetchPodcasts, which sets loadingBusy and asks the SDK for page nextPage with one shared
 * callback. That callback records lastPage, decides canLoadMore from the result size, clears
 * loadingBusy and posts the list and loading state to the view through handler. Each reset sets
 * lastPage to -1 so that nextPage returns to FIRST_PAGE.
 */
package com.welvedex.ui.ui.presenter.media

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.media.PodcastListVu
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.getPodcastsList
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosPodcastData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber
import kotlin.math.max

class PodcastListPresenter(kodein: Kodein = App.kodein) : BasePresenter<PodcastListVu>() {

    val cosmos: Cosmos by kodein.instance()

    val analyticsService: AnalyticsService by kodein.instance()

    /**
     * Starts false, so the first true connectivity event triggers a reload; later true events are
     * ignored until a false event clears it again.
     */
    private var isBackOnline: Boolean = false

    @Volatile
    var isScrolling = false

    @Volatile
    var loadingBusy = false

    /**
     * Created once and shared by every fetch, so onSuccess recomputes nextPage itself instead of
     * knowing which page was requested; it relies on lastPage staying unchanged while a request is
     * in flight.
     */
    private val asyncResponse: AsyncResponse<List<CosmosPodcastData>> by lazy {
        object : AsyncResponse<List<CosmosPodcastData>> {
            override fun onSuccess(response: List<CosmosPodcastData>?) {
                val list = response ?: emptyList()

                Timber.d("Number of videos fetched = " + list.size)

                val nextPage = nextPage
                lastPage = nextPage

                // For example, page 1 with any items keeps paging on; page 2 with 19 items stops
                // it, and with 20 or more items continues.
                canLoadMore = (nextPage == FIRST_PAGE && list.isNotEmpty()) || (nextPage > FIRST_PAGE && list.size >= 20)
                loadingBusy = false

                handler.post {
                    if (isScrolling) {
                        vu?.updatePodcasts(list, null, isScrolling)
                        vu?.hideLoading()

                        isScrolling = false

                    } else {
                        vu?.updatePodcasts(list, null, false)
                        vu?.hideLoading()
                    }
                }
            }

            override fun onFail(error: CosmosError) {
                Timber.d("Failed to fetch videos.")

                loadingBusy = false
                isScrolling = false

                handler.post {

                    vu?.apply {
                        // Falls back to the SDK's own error text when the view has no root view or
                        // context to read the string resource from.
                        setEmptyState(rootView?.context?.getString(R.string.api_call_error) ?: error.error, true)
                    }

                    vu?.hideLoading()
                }
            }


        }
    }

    @Volatile
    var lastPage = -1

    @Volatile
    var canLoadMore = true

    override fun onLink(vu: PodcastListVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)

        /**
         * reset the paging on every rebind
         */
        lastPage = -1
        canLoadMore = true

        analyticsService.evtScreenPodcasts()

        vu.showLoading()
        fetchPodcasts()

        rxSubs.add(
            vu.getMediaAPILoadFailedObservable().subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("message is $it")

                    vu.setEmptyState(vu.rootView.context.getString(R.string.api_call_error), true)


                }, {
                    Timber.e(it, "Failed to get url load failure")
                })
        )

        rxSubs.add(
            vu.getRefreshObserver().observeOn(AndroidSchedulers.mainThread()).subscribe({
                lastPage = -1
                canLoadMore = true
                vu.showLoading()
                fetchPodcasts()
            }, {
                Timber.e(it, "setRefreshListener failed")
            })
        )

        rxSubs.add(
            vu.setPullToRefreshListener().observeOn(AndroidSchedulers.mainThread()).subscribe({
                // A pull reloads from the first page.
                lastPage = -1
                canLoadMore = true
                fetchPodcasts()
                // The spinner is hidden after a fixed 4 seconds, whether or not the fetch has
                // finished, and it is skipped if a load is already busy.
                handler.postDelayed({ vu.hideRefreshLoading() }, 4_000L)
            }, {
                Timber.e(it, "setPullToRefreshListener failed")
            })
        )

        rxSubs.add(
            cosmos.getCore().connectionService.connectionChangedObserver
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it == true && !isBackOnline) {
                        isBackOnline = true
                        lastPage = -1
                        canLoadMore = true
                        fetchPodcasts()
                    } else if (!it) {
                        isBackOnline = false

                        // The false flag here differs from the true passed for API errors, marking
                        // the offline state apart from a failed call.
                        vu.setEmptyState(vu.rootView.context.getString(R.string.empty_state_no_internet_msg), false)

                    }
                }, {
                    Timber.e(it, "Connection Changed Observer failed")
                })
        )

        rxSubs.add(
            vu.getScrollEndObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val firstVisibleItemPosition = it

                    Timber.d(
                        "setScrollListener: firstVisibleItemPosition = " + firstVisibleItemPosition + ", lastPage = " + lastPage
                                + ", canLoadMore = " + canLoadMore + ", loadingBusy = " + loadingBusy
                    )
                    // When no more pages exist or a load is running, isScrolling stays as it is
                    // and the following fetchPodcasts call does nothing.
                    if (canLoadMore && !loadingBusy) isScrolling = true
                    fetchPodcasts()
                }, {
                    Timber.e(it, "scrollEndObservable failed")
                })
        )

        rxSubs.add(
            vu.getArticleSelectObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // A missing article_key becomes -1, so only positive keys open an article.
                    val idKey = it.article_key?.toLong() ?: -1

                    if (idKey > 0) {
                        val bundle = Bundle().apply {
                            putLong("id_key", idKey)
                        }

                        vu.gotoArticle(bundle)

                        it.article_url?.let { url ->
                            analyticsService.evtAudioArticleOpen(url)
                        }

                    }


                }, {
                })
        )
    }


    private fun fetchPodcasts() {

        Timber.d("fetchLatestVideos()")
        if (canLoadMore && !loadingBusy) {
            loadingBusy = true

            val nextPage = nextPage

            val podcastsCount = vu?.getPodcastsCount()

            // Shows loading for later pages, and for page 1 only when the view holds no items, so
            // refreshing over existing content keeps the list visible.
            if (nextPage > FIRST_PAGE || (nextPage == FIRST_PAGE && (podcastsCount ?: 0) == 0)) {
                vu?.showLoading()
            }
            cosmos.getPodcastsList(nextPage, asyncResponse)
        }
    }


    /**
     * Both -1 and 0 for lastPage give 1; after page 3 it gives 4.
     */
    val nextPage: Int
        get() = max(lastPage + 1, FIRST_PAGE)


    companion object {

        private const val FIRST_PAGE = 1

    }
}
